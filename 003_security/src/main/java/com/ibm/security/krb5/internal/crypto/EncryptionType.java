package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * An encryption type (etype): encryption, decryption and string-to-key
 * of one Kerberos encryption system (RFC 3961).
 */
public abstract class EncryptionType {

    /**
     * Returns a new instance of the encryption type with the given number.
     * An instance holds the state of its last decryption, so every call
     * returns a fresh one.
     *
     * @param eType the encryption type number.
     * @exception KdcErrException if the encryption type is not supported.
     */
    public static EncryptionType forEType(int eType) throws KdcErrException {
        switch (eType) {
        case 1:
            return new DesCbcCrcEType();
        case 3:
            return new DesCbcMd5EType();
        case 16:
            return new Des3EType();
        case 23:
            return new Rc4HmacCrypto();
        case 24:
            return new Rc4HmacExpCrypto();
        default:
            // KDC_ERR_ETYPE_NOSUPP
            throw new KdcErrException(14);
        }
    }

    public abstract byte[] encrypt(byte[] data, byte[] key)
            throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage)
            throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
            throws KrbCryptoException;

    /**
     * Encrypts with the given initial vector and key usage. Encryption
     * types that take no initial vector encrypt with the key usage alone.
     */
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage)
            throws KrbCryptoException {
        return encrypt(data, key, usage);
    }

    public abstract void decrypt(byte[] data, byte[] key)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException;

    /**
     * Returns the plaintext of the last decryption of <code>data</code>.
     */
    public abstract byte[] decryptedData(byte[] data);

    /**
     * Converts a password and a salt to a key of the given encryption type.
     * (An instance method of this name would clash with the static
     * <code>stringToKey</code> methods of the subclasses.)
     *
     * @param password the password.
     * @param salt the salt, or null for none.
     * @param eType the encryption type number.
     * @return the key bytes.
     */
    public static byte[] stringToKey(String password, String salt, int eType)
            throws KdcErrException, KrbCryptoException {
        switch (eType) {
        case 1:
        case 3:
            return DesKeyParity.stringToKey(salt == null ? password
                                            : password + salt);
        case 16:
            return Des3EType.stringToKey(password, salt);
        case 23:
        case 24:
            // RC4-HMAC keys take no salt (RFC 4757)
            return Rc4HmacCrypto.stringToKey(password);
        default:
            throw new KdcErrException(14);
        }
    }
}
