package com.ibm.security.krb5.internal.crypto;

/**
 * The des-cbc-crc encryption type (1): CRC-32 checksum, the key is the
 * initial vector.
 */
final class DesCbcCrcEType extends DesCbcEType {

    byte[] checksum(byte[] data) {
        return CksumType.crc32(data);
    }

    int checksumSize() {
        return 4;
    }

    byte[] defaultIvec(byte[] key) {
        return key;
    }
}
