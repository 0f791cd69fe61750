package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounder bytes.
 */
public final class Confounder {

    private static final SecureRandom random = new SecureRandom();

    private Confounder() {
    }

    /**
     * Returns <code>size</code> random bytes.
     */
    public static byte[] bytes(int size) {
        byte[] data = new byte[size];
        random.nextBytes(data);
        return data;
    }

    /**
     * Returns <code>size</code> random bytes.
     */
    public static byte[] getBytes(int size) {
        return bytes(size);
    }
}
