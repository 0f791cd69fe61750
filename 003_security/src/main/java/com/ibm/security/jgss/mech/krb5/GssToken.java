package com.ibm.security.jgss.mech.krb5;

import org.ietf.jgss.GSSException;

/**
 * A token of the Kerberos mechanism, with the little-endian integer
 * helpers of its fields (RFC 1964 1.1.1).
 */
abstract class GssToken {

    /** Encodes an outgoing token. */
    abstract byte[] encode() throws GSSException;

    /** Decodes an incoming token into its parsed form. */
    abstract GssToken decode() throws GSSException;

    /** Returns the value as 4 little-endian bytes. */
    static byte[] intToBytes(int value) {
        return intToFixedBytes(value, 4);
    }

    /** Returns the value as len little-endian bytes. */
    static byte[] intToFixedBytes(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    /** Reads the first 4 bytes as a little-endian value. */
    static int bytesToInt(byte[] bytes) {
        return fixedBytesToInt(bytes, 4);
    }

    /** Reads the first len bytes as a little-endian value. */
    static int fixedBytesToInt(byte[] bytes, int len) {
        int value = 0;
        for (int i = len - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }
}
