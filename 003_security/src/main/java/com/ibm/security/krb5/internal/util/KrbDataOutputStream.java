package com.ibm.security.krb5.internal.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the big-endian integers of the Kerberos keytab and credentials
 * cache files.
 */
public class KrbDataOutputStream extends FilterOutputStream {

    /** file format version; the keytab format 0x0502 unless set */
    public int formatVersion = 1282;

    public KrbDataOutputStream(OutputStream os) {
        super(os);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void write32(int num) throws IOException {
        write16(num >>> 16);
        write16(num);
    }

    public void write16(int num) throws IOException {
        write8(num >>> 8);
        write8(num);
    }

    public void write8(int num) throws IOException {
        out.write(num & 0xff);
    }

    /**
     * Writes the 2-byte file format version at the start of the file.
     */
    public void writeVersion(int num) throws IOException {
        write16(num);
    }

    /**
     * Writes the 4-byte name type of a principal.
     */
    public void writeNameType(int nameType) throws IOException {
        write32(nameType);
    }
}
