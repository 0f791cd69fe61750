package com.ibm.security.krb5.internal.util;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the big-endian integers of the Kerberos keytab and credentials
 * cache files.
 */
public class KrbDataInputStream extends FilterInputStream {

    public KrbDataInputStream(InputStream is) {
        super(is);
    }

    /**
     * Reads a big-endian integer of 2 bytes (unsigned) or 4 bytes (signed).
     * @exception EOFException if the stream ends first
     */
    public int readInt(int numBytes) throws IOException {
        int result = 0;
        for (int i = 0; i < numBytes; i++) {
            int b = read();
            if (b < 0) {
                throw new EOFException();
            }
            result = (result << 8) | b;
        }
        return result;
    }

    /**
     * Reads the 2-byte file format version at the start of the file.
     */
    public int readVersion() throws IOException {
        return readInt(2);
    }
}
