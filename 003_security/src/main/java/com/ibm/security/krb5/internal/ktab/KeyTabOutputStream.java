package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.internal.util.KrbDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class writes entries of records into an output stream using
 * the key table file format. It is used to create a key table file.
 *
 * @see KeyTabInputStream
 */
public class KeyTabOutputStream extends KrbDataOutputStream
implements KeyTabOutput {
    private byte[] buffer;
    private int count;
    private KeyTabEntry currentEntry;
    protected int version = 1282;

    /**
     * Constructs a key table output buffer.
     * @param out the output stream
     */
    public KeyTabOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Constructs a key table output buffer with the given version
     * of the key table file format.
     * @param out the output stream
     * @param v the given version
     */
    public KeyTabOutputStream(OutputStream out, int v) {
        super(out);
        this.formatVersion = v;
    }

    /**
     * Writes the key table file format version number
     * to the beginning of the key table file.
     *
     * @throws IOException if an I/O error occurs
     */
    public void writeHeader() throws IOException {
        writeVersion(formatVersion);
    }

    /**
     * Writes an entry into the output stream.
     *
     * @param entry the KeyTabEntry to write
     * @throws IOException if an I/O error occurs
     */
    public void writeEntry(KeyTabEntry entry) throws IOException {
        // size
        write32(entry.entryLength());

        // num_components
        String[] names = entry.service.getNameStrings();
        int len = names.length;
        if (formatVersion == 1281) {
            write16(len+1);
        } else {
            write16(len);
        }

        // realm component of principal
        byte[ ] realm = null;
        try {
            realm = entry.service.getRealmString().getBytes(decodeText(""));
        } catch (UnsupportedEncodingException e) {
            realm = entry.service.getRealmString().getBytes();
        }
        write16(realm.length);
        write(realm);

        // components of principal
        for (int i =0; i < len; i++) {
            try {
                realm = names[i].getBytes(decodeText(""));
            } catch (UnsupportedEncodingException e) {
                realm = names[i].getBytes();
            }
            write16(realm.length);
            write(realm);
        }

        // principal type
        if (formatVersion != 1281) {
            writeNameType(entry.service.getNameType());
        }

        // timestamp
        write32((int)(entry.timestamp.getTime()/1000));

        // key version
        write8(entry.keyVersion);

        // key type
        write16(entry.keyType);

        // key data
        write16(entry.keyBlock.length);
        write(entry.keyBlock);
    }

    // Reverses the XOR masking applied to string constants.
    private static String decodeText(String toDecode) {
        char[] chars = toDecode.toCharArray();
        int length = chars.length;
        int i = 0;
        int pending;
        if (length == 1) {
            pending = 0;
        } else {
            pending = 1;
        }
        while (true) {
            if (pending != 0) {
                if (i >= length) {
                    return new String(chars);
                }
                pending = 0;
                continue;
            }
            char[] cs = chars;
            int index = i;
            while (true) {
                char ch = cs[index];
                int mask;
                switch (i%5) {
                    case 2: mask = 73; break;
                    case 0: mask = 127; break;
                    case 3: mask = 88; break;
                    case 1: mask = 74; break;
                    default: mask = 5; break;
                }
                cs[index] = (char)(ch ^ mask);
                i++;
                if (length != 0) {
                    pending = 1;
                    break;
                }
                cs = chars;
                index = length;
            }
        }
    }
}
