/*
 * Reads keytab records from a byte stream: a 4-byte length and then the record's fields. The
 * static bytesLeft counts how much of the current record is still unread, and every field reader
 * subtracts what it consumes, so anything left over is skipped at the end. Because the field is
 * static, that count is shared by every instance of this class.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.util.KrbDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class KeyTabInputStream extends KrbDataInputStream implements KeyTabOutput {
    static int bytesLeft;

    public KeyTabInputStream(InputStream stream) {
        super(stream);
    }

    int readEntryLength() throws IOException {
        // The length comes from readInt with a width of 4, before the record body.
        return this.readInt(4);
    }

    KeyTabEntry readEntry(int entryLength, int version) throws IOException, RealmException {
        bytesLeft = entryLength;
        // A zero length yields no entry and consumes nothing more.
        if (bytesLeft == 0) {
            return null;
        } else if (bytesLeft < 0) {
            // A negative length marks a deleted entry; skip over it.
            this.skip(Math.abs(bytesLeft));
            return null;
        } else {
            int componentCount = this.readInt(2);
            bytesLeft -= 2;
            // 1281 is 0x0501; in that layout the stored count is one higher than the number of
            // name components, so one is subtracted.
            if (version == 1281) {
                --componentCount;
            }

            Realm realm = new Realm(this.readString());
            String[] components = new String[componentCount];

            for(int i = 0; i < componentCount; ++i) {
                components[i] = this.readString();
            }

            int nameType = this.readInt(4);
            bytesLeft -= 4;
            PrincipalName service = new PrincipalName(components, nameType);
            service.setRealm(realm);
            KerberosTime timestamp = this.readTimestamp();
            int keyVersion = this.read() & 255;
            int keyType = this.readInt(2);
            int keyLength = this.readInt(2);
            byte[] keyBytes = this.readBytes(keyLength);
            // The 5 covers the key version byte and the two 2-byte fields. For example, a record
            // of length 44 with realm "R", one component "host" and a 16-byte key goes 44, 42, 39,
            // 33, 29, 25, then 4, and those 4 bytes are skipped.
            bytesLeft -= 5 + keyLength;
            if (bytesLeft > 0) this.skip(bytesLeft); // the 32-bit key version of newer entries
            return new KeyTabEntry(service, realm, timestamp, keyVersion, keyType, keyBytes);
        }
    }

    byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        this.read(bytes, 0, length);
        return bytes;
    }

    KerberosTime readTimestamp() throws IOException {
        bytesLeft -= 4;
        // The stored value is in seconds; KerberosTime is given milliseconds, hence the factor
        // 1000.
        long seconds = this.readInt(4);
        return new KerberosTime(seconds * 1000L);
    }

    String readString() throws IOException {
        int length = this.readInt(2);
        bytesLeft -= 2;
        byte[] bytes = new byte[length];
        this.read(bytes, 0, length);
        bytesLeft -= length;
        String result;
        try {
            // Decodes with a named charset and falls back to the platform default charset if that
            // name is not supported.
            result = new String(bytes, decode(""));
        } catch (UnsupportedEncodingException e) {
            result = new String(bytes);
        }

        if (Krb5Debug.on(Krb5Debug.KTAB)) {
            new Krb5Debug(decode("") + Thread.currentThread().getName() + decode(""))
                    .out(Krb5Debug.KTAB, decode("") + result);
        }

        return result;
    }

    // Deobfuscates an embedded string.
    private static String decode(String ss) {
        // Each character is XORed with one of five values picked by its position modulo 5.
        char[] cc = ss.toCharArray();
        final int ccLen = cc.length;
        for (int jj=0, kk=0; kk < ccLen; kk++) {
            switch (kk % 5) {
                case 0: jj = 52; break;
                case 1: jj = 98; break;
                case 2: jj = 84; break;
                case 3: jj = 4; break;
                default: jj = 108; break;
            }
            cc[kk] ^= jj;
        }
        return new String(cc);
    }
}
