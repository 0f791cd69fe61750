package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random nonces for KDC requests.
 */
public final class Nonce {

    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    /**
     * Returns a random non-negative 32-bit nonce.
     */
    public static int value() {
        return random.nextInt() & 0x7fffffff;
    }
}
