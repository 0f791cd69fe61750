package com.ibm.security.krb5.internal.crypto;

/**
 * The des-cbc-md5 encryption type (3): MD5 checksum, zero initial vector.
 */
final class DesCbcMd5EType extends DesCbcEType {

    byte[] checksum(byte[] data) throws KrbCryptoException {
        return CksumType.md5(data);
    }

    int checksumSize() {
        return 16;
    }

    byte[] defaultIvec(byte[] key) {
        return new byte[BLOCK_SIZE];
    }
}
