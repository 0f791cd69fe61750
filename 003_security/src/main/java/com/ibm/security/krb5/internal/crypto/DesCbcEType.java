package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;

import javax.crypto.Cipher;

/**
 * The DES CBC encryption types of RFC 3961 section 6.2: the plaintext is
 * a confounder, a checksum over the whole buffer (taken with the checksum
 * field zero), the data and zero padding to the block size, encrypted
 * with DES in CBC mode. Key usage numbers are not used. Decryption is
 * done in place, so that {@link #decryptedData decryptedData} works on
 * the buffer that was decrypted.
 */
abstract class DesCbcEType extends EncryptionType {

    static final int BLOCK_SIZE = 8;

    /**
     * Returns the checksum of the data.
     */
    abstract byte[] checksum(byte[] data) throws KrbCryptoException;

    /**
     * Returns the checksum size.
     */
    abstract int checksumSize();

    /**
     * Returns the initial vector used when none is given.
     */
    abstract byte[] defaultIvec(byte[] key);

    public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        return encrypt(data, key, defaultIvec(key));
    }

    public byte[] encrypt(byte[] data, byte[] key, int usage)
            throws KrbCryptoException {
        return encrypt(data, key, defaultIvec(key));
    }

    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
            throws KrbCryptoException {
        int header = BLOCK_SIZE + checksumSize();
        int size = (header + data.length + BLOCK_SIZE - 1) / BLOCK_SIZE
            * BLOCK_SIZE;
        byte[] plain = new byte[size];
        System.arraycopy(Confounder.bytes(BLOCK_SIZE), 0, plain, 0,
                         BLOCK_SIZE);
        System.arraycopy(data, 0, plain, header, data.length);
        byte[] cksum = checksum(plain);
        System.arraycopy(cksum, 0, plain, BLOCK_SIZE, cksum.length);
        return DesKeyParity.cbc(Cipher.ENCRYPT_MODE, plain, key, ivec);
    }

    public void decrypt(byte[] data, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, defaultIvec(key));
    }

    public void decrypt(byte[] data, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, defaultIvec(key));
    }

    /**
     * Decrypts the data in place and checks its checksum; on a failed check
     * the data is left as it was.
     *
     * @exception KrbApErrException KRB_AP_ERR_BAD_INTEGRITY if the length
     *            or the checksum is wrong.
     */
    public void decrypt(byte[] data, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException {
        int header = BLOCK_SIZE + checksumSize();
        if (data.length < header || data.length % BLOCK_SIZE != 0) {
            throw new KrbApErrException(31);
        }
        byte[] plain = DesKeyParity.cbc(Cipher.DECRYPT_MODE, data, key, ivec);
        byte[] cksum = new byte[checksumSize()];
        System.arraycopy(plain, BLOCK_SIZE, cksum, 0, cksum.length);
        for (int i = BLOCK_SIZE; i < header; i++) {
            plain[i] = 0;
        }
        if (!MessageDigest.isEqual(cksum, checksum(plain))) {
            throw new KrbApErrException(31);
        }
        System.arraycopy(plain, 0, data, 0, data.length);
    }

    /**
     * Returns the decrypted data without confounder and checksum; the
     * zero padding stays.
     */
    public byte[] decryptedData(byte[] data) {
        int header = BLOCK_SIZE + checksumSize();
        byte[] result = new byte[data.length - header];
        System.arraycopy(data, header, result, 0, result.length);
        return result;
    }
}
