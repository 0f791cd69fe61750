package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Des3 class. Subclass of EncryptionType.
 */
public final class Des3EType extends EncryptionType {

    // key usage numbers
    private static final int KD_USAGE_MIN = 1;
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    private static final int KD_USAGE_MAX = 24;

    // key derivation constants
    public static final byte KD_CHECKSUM = (byte) 0x99;
    public static final byte KD_ENCRYPTION = (byte) 0xAA;
    public static final byte KD_INTEGRITY = (byte) 0x55;

    // key and block sizes
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;

    // constant used by the string-to-key derivation and the default IV
    private static final byte[] KERBEROS = new byte[] {};
    private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    private static HexDumpEncoder encoder = new HexDumpEncoder();
    private static String DES3 = decodeString("");

    private byte[] decrypted = null;

    /**
     * Returns the type of encryption.
     * 
     * @return the type of the encryption algorithm.
     */
    public int eType() {
        return 16;
    }

    /**
     * Returns the decrypted data.
     * 
     * @return the decrypted data
     */
    public final byte[] decryptedData(byte[] data) {
        return (decrypted);
    }

    /**
     * Returns the cofounder size.
     * 
     * @return the cofounder size.
     */
    public int confounderSize() {
        return (BLOCK_SIZE);
    }

    /**
     * Returns the minimum pad size.
     * 
     * @return the minimum pad size.
     */
    public int minimumPadSize() {
        return (0);
    }

    /**
     * Returns the checksum size.
     * 
     * @return the checksum size.
     */
    public int checksumSize() {
        return (-1);
    }

    /**
     * Returns the block size.
     * 
     * @return the block size.
     */
    public int blockSize() {
        return (BLOCK_SIZE);
    }

    /**
     * Checksums are not computed by this encryption type.
     * 
     * @return always null.
     */
    public byte[] calculateChecksum(byte[] data, int size)
            throws KrbCryptoException {
        return (null);
    }

    /**
     * Returns the type of the key.
     * 
     * @return the type of the key.
     */
    public int keyType() {
        return 16;
    }

    /**
     * Returns the key size.
     * 
     * @return the key size.
     */
    public int keySize() {
        return (KEY_SIZE);
    }

    /**
     * Returns the checksum type.
     * 
     * @return the checksum type.
     */
    public int checksumType() {
        return (-1);
    }

    /**
     * Not supported by this encryption type.
     * 
     * @exception UnsupportedOperationException
     *                always.
     */
    public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeString(""));
        return (null);
    }

    public final void decrypt(byte[] data, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeString(""));
    }

    /**
     * Not supported by this encryption type; a key usage number is required.
     * 
     * @param data
     *            the data to be encrypted.
     * @param key
     *            the key encoded in a byte array.
     * @exception UnsupportedOperationException
     *                always.
     */
    public final byte[] encrypt(byte[] data, byte[] key)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeString(""));
        return (null);
    }

    /**
     * Not supported by this encryption type; a key usage number is required.
     * 
     * @param data
     *            the data to be decrypted.
     * @param key
     *            the key encoded in a byte array.
     * @exception UnsupportedOperationException
     *                always.
     */
    public final void decrypt(byte[] data, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeString(""));
    }

    /**
     * Decrypts the ciphertext data using the specified key.
     * 
     * @param data
     *            the data to be decrypted.
     * @param key
     *            the key encoded in a byte array.
     * @param usage
     *            the key usage number.
     * @exception KrbCryptoException
     *                if any crypto error occurs.
     * @exception KrbApErrException
     *                if the integrity check fails.
     */
    public final void decrypt(byte[] data, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, null, usage);
    }

    /**
     * Decrypts the ciphertext data using the specified key.
     * 
     * Keys for encryption and integrity are derived from the key and the key
     * usage number. A zero initialization vector is used when none is given.
     * 
     * The layout of the buffer passed for {@link #decrypt decrypt}is:
     * 
     * <pre>
     *      confounder (8 bytes)         -+
     *      unencrypted data (N bytes)    |--> encrypted
     *      padding                      -+
     *      keyed hash (20 bytes)
     * </pre>
     * 
     * @param data
     *            the data to be decrypted.
     * @param key
     *            the key encoded in a byte array.
     * @param iv
     *            the initialization vector.
     * @param usage
     *            the key usage number.
     * @exception KrbCryptoException
     *                if any crypto error occurs.
     * @exception KrbApErrException
     *                if the integrity check fails.
     */
    public final void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(decodeString("")
                    + Thread.currentThread().getName()
                    + decodeString(""));
            debug.out(Krb5Debug.CRYPTO,
                    DES3 + decodeString("") + usage);
        }

        /*
         * check inputs
         */
        checkInputs(data, key, iv, usage);

        if (data.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(decodeString(""));
        }

        if (iv == null) {
            iv = ZERO_IV;
        }

        byte[] holdEncrypt = null;
        byte[] holdHash = null;
        try {
            // 4 bytes of usage number followed by the derivation constant
            byte[] array = new byte[5];
            intToBytesMSBF(usage, array);

            byte[] encData = null;
            byte[] mac = null;
            int size = data.length - SHA1_DIGEST_SIZE;

            // split the data into encrypted data and MAC
            encData = new byte[size];
            System.arraycopy(data, 0, encData, 0, size);

            int offset = size;
            mac = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(data, offset, mac, 0, SHA1_DIGEST_SIZE);

            // derive encryption key
            array[4] = KD_ENCRYPTION;
            holdEncrypt = deriveKey(key, array);

            // decrypt th encrypted data
            byte[] tmp = des3encrypt(encData, iv, holdEncrypt,
                    Cipher.DECRYPT_MODE);

            // derive integrity key
            array[4] = KD_INTEGRITY;
            holdHash = deriveKey(key, array);

            // compute hash
            byte[] hashBytes = hmacSha1(tmp, holdHash);

            // compare hash against original MAC
            if (!MessageDigest.isEqual(hashBytes, mac)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug debug = new Krb5Debug(
                            decodeString("")
                                    + Thread.currentThread().getName()
                                    + decodeString(""));
                    debug.out(Krb5Debug.CRYPTO, DES3
                            + decodeString(""));
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    debug.out(Krb5Debug.CRYPTO, DES3
                            + decodeString("")
                            + encoder.encodeBuffer(mac));
                }
                throw new KrbApErrException(31);
            }

            // If hash check succeeds, strip off confounder
            if (tmp.length < 8) {
                throw new KrbApErrException(31,
                        decodeString(""), null);
            }

            decrypted = new byte[tmp.length - 8];
            System.arraycopy(tmp, 8, decrypted, 0,
                    decrypted.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(decodeString("")
                        + Thread.currentThread().getName()
                        + decodeString(""));
                String traceOut = encoder.encodeBuffer(decrypted);
                debug.out(Krb5Debug.CRYPTO, DES3
                        + decodeString("")
                        + traceOut);
            }
        } catch (KrbCryptoException kce) {
            throw kce;
        } catch (KrbApErrException kae) {
            throw kae;
        } catch (Exception exc) {
            throw new KrbCryptoException(exc.toString(), true);
        } finally {
            if (holdEncrypt != null) {
                Arrays.fill(holdEncrypt, (byte) 0);
            }
            if (holdHash != null) {
                Arrays.fill(holdHash, (byte) 0);
            }
        }
    }

    /**
     * Encrypts the plaintext data using the specified key.
     * 
     * @param data
     *            the data to be encrypted.
     * @param key
     *            the key encoded in a byte array.
     * @param usage
     *            the key usage number.
     * @exception KrbCryptoException
     *                if any crypto error occurs.
     */
    public final byte[] encrypt(byte[] data, byte[] key, int usage)
            throws KrbCryptoException {
        return encrypt(data, key, null, usage);
    }

    /**
     * Encrypts the data using the specified key.
     * 
     * Keys for encryption and integrity are derived from the key and the key
     * usage number. A zero initialization vector is used when none is given.
     * 
     * The layout of the buffer returned by {@link #encrypt encrypt}is:
     * 
     * <pre>
     *      confounder (8 bytes)          -+
     *      unencrypted data (N bytes)     |--> encrypted
     *      zero padding                  -+
     *      keyed hash of the plaintext buffer (20 bytes)
     * </pre>
     * 
     * @param data
     *            the data buffer to be encrypted.
     * @param key
     *            the key encoded in a byte array.
     * @param iv
     *            the initial vector.
     * @param usage
     *            the key usage.
     * @return the encrypted data.
     * @exception KrbCryptoException
     *                if any crypto error occurs.
     */
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbCryptoException {

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(decodeString("")
                    + Thread.currentThread().getName()
                    + decodeString(""));
            debug.out(Krb5Debug.CRYPTO,
                    DES3 + decodeString("") + usage);
        }

        checkInputs(data, key, iv, usage);

        if (iv == null) {
            iv = ZERO_IV;
        }

        byte[] holdEncrypt = null;
        byte[] holdHash = null;
        try {

            // 4 bytes of usage number followed by the derivation constant
            byte[] array = new byte[5];
            intToBytesMSBF(usage, array);

            // derive encryption key
            array[4] = KD_ENCRYPTION;
            holdEncrypt = deriveKey(key, array);

            // derive integrity key
            array[4] = KD_INTEGRITY;
            holdHash = deriveKey(key, array);

            // compute the total pad size
            int total = 0;
            int rem = data.length % BLOCK_SIZE;
            if (rem != 0) {
                total = BLOCK_SIZE - rem;
            }

            // prepare the buffer (with cofounder and pad)
            byte[] confounder = Confounder.getBytes(8);
            byte[] tmp = new byte[confounder.length + data.length + total];
            System.arraycopy(confounder, 0, tmp, 0, confounder.length);
            System.arraycopy(data, 0, tmp, confounder.length, data.length);

            // set the remaining bytes in the pad to 0
            if (total != 0) {
                Arrays.fill(tmp, confounder.length + data.length, tmp.length,
                        (byte) 0x00);
            }

            byte[] ciphertext = null;

            // encrypt buffer using holdEncrypt
            ciphertext = des3encrypt(tmp, iv, holdEncrypt, Cipher.ENCRYPT_MODE);

            // compute hash over the plaintext buffer using holdHash
            byte[] hashBytes = hmacSha1(tmp, holdHash);

            byte[] encrData = new byte[ciphertext.length + hashBytes.length];
            System.arraycopy(ciphertext, 0, encrData, 0, ciphertext.length);
            System.arraycopy(hashBytes, 0, encrData, ciphertext.length,
                    hashBytes.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(decodeString("")
                        + Thread.currentThread().getName()
                        + decodeString(""));
                String traceOut = encoder.encodeBuffer(encrData);
                debug.out(Krb5Debug.CRYPTO, DES3
                        + decodeString("") + traceOut);
            }
            return (encrData);
        } catch (KrbCryptoException kce) {
            throw kce;
        } catch (Exception exc) {
            throw new KrbCryptoException(exc.toString(), true);
        } finally {
            if (holdEncrypt != null) {
                Arrays.fill(holdEncrypt, (byte) 0);
            }
            if (holdHash != null) {
                Arrays.fill(holdHash, (byte) 0);
            }
        }
    }

    /**
     * Checks the inputs for whether they are initialized and valid.
     * 
     * @param data
     *            the data to encrypt or decrypt.
     * @param key
     *            the key to use.
     * @param iv
     *            the initialization vector.
     * @param usage
     *            the key usage that determines the key derivation constants.
     * @exception IllegalArgumentException
     *                if an input is missing or has the wrong length.
     */
    private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage) {

        // verify all inputs are initialized
        if (data == null) {
            I18NException.throwIllegalArgumentException(decodeString(""));
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(decodeString(""));
        }

        // check the key length
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(
                    decodeString(""),
                    new Integer[] { new Integer(KEY_SIZE),
                            new Integer(key.length) });
        }

        // check the initialization vector length
        if (iv != null && iv.length != BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(decodeString(""),
                    new Integer[] { new Integer(BLOCK_SIZE),
                            new Integer(iv.length) });
        }
    }

    /**
     * Encrypts or decrypts a byte array with the given key and
     * initialization vector.
     * 
     * @param data
     *            the data to be processed.
     * @param iv
     *            the initialization vector, or null for a zero vector.
     * @param key
     *            the key to use.
     * @param mode
     *            the mode in which Cipher is initialized.
     * @return the output buffer.
     * @exception KrbCryptoException
     *                if any crypto error occurs.
     */
    public final static byte[] des3encrypt(byte[] data, byte[] iv, byte[] key,
            int mode) throws KrbCryptoException {
        byte[] result = null;

        try {
            Cipher crypt = Cipher.getInstance(decodeString(""));
            SecretKeySpec keySpec = new SecretKeySpec(key, decodeString(""));
            if (iv == null) {
                iv = ZERO_IV;
            }
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            crypt.init(mode, keySpec, ivSpec, new SecureRandom());

            result = crypt.doFinal(data);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(decodeString("")
                        + Thread.currentThread().getName()
                        + decodeString(""));
                String traceOut = encoder.encodeBuffer(result);
                debug.out(Krb5Debug.CRYPTO,
                        DES3 + decodeString("") + traceOut);
            }
            return (result);

        } catch (Exception exc) {
            throw new KrbCryptoException(exc.toString(), true);
        }
    }

    /**
     * Computes the keyed hash of the data.
     * 
     * @param data
     *            the data to be hashed.
     * @param key
     *            the hash key.
     * @return the keyed hash.
     * @exception KrbCryptoException
     *                if the system does not support the algorithm type or if the
     *                key or data is invalid.
     */
    static final byte[] hmacSha1(byte[] data, byte[] key)
            throws KrbCryptoException {
        byte[] result = null;
        try {
            Mac crypt = Mac.getInstance(decodeString(""));
            SecretKeySpec keySpec = new SecretKeySpec(key, decodeString(""));
            crypt.init(keySpec);

            crypt.update(data);
            result = crypt.doFinal();
        } catch (Exception exc) {
            throw new KrbCryptoException(exc.toString(), true);
        }

        if (result.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(
                    decodeString(""),
                    new Integer[] { new Integer(result.length),
                            new Integer(SHA1_DIGEST_SIZE) });
        }

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(decodeString("")
                    + Thread.currentThread().getName()
                    + decodeString(""));
            String traceOut = encoder.encodeBuffer(result);
            debug.out(Krb5Debug.CRYPTO,
                    DES3 + decodeString("") + traceOut);
        }
        return (result);
    }

    /**
     * Converts a 32 bit integer, most significant byte first, into a byte array.
     * 
     * @param intValue
     *            the 32 bit integer.
     * @param array
     *            the buffer that is filled with the representation of the
     *            integer in network byte order.
     */
    static final void intToBytesMSBF(int intValue, byte[] array) {
        array[0] = (byte) (intValue >>> 24); // first byte
        array[1] = (byte) (intValue >>> 16); // second byte
        array[2] = (byte) (intValue >>> 8); // third byte
        array[3] = (byte) (intValue); // fourth byte
    }

    /**
     * Converts a 32 bit integer, most significant byte first, into a byte array.
     * 
     * @param intValue
     *            the 32 bit integer.
     * @return the buffer filled with the representation of the integer in
     *         network byte order.
     */
    private final static byte[] intToBytesMSBF(int intValue) {
        // convert the specified integer so that the most significant
        // byte goes first
        byte[] result = new byte[4];
        result[0] = (byte) (intValue >>> 24); // first byte
        result[1] = (byte) (intValue >>> 16); // second byte
        result[2] = (byte) (intValue >>> 8); // third byte
        result[3] = (byte) (intValue); // fourth byte
        return (result);
    }

    /**
     * Converts the password string to a key.
     * 
     * @param str
     *            the password string that is the source of the key.
     * @return the key encoded in a byte array.
     */
    public final static byte[] stringToKey(String str)
            throws KrbCryptoException {
        if (str == null) {
            I18NException
                    .throwIllegalArgumentException(decodeString(""));
        }

        // Fold the password to NFOLD_SIZE bytes.
        byte[] nfoldedBytes = (new NFold(str)).nFold(NFOLD_SIZE);

        // Second step of stringToKey function.
        return deriveKey(makeKey(nfoldedBytes), KERBEROS);
    }

    /**
     * Converts the password string and the salt to a key.
     * 
     * @param str
     *            the password string that is the source of the key.
     * @param salt
     *            the salt that is the source of the key.
     * @return the key encoded in a byte array.
     */
    public final static byte[] stringToKey(String str, String salt)
            throws KrbCryptoException {
        if (salt != null) {
            return stringToKey(str + salt);
        } else {
            return stringToKey(str);
        }
    }

    /**
     * Derives a key using the original key and the key usage constant.
     * 
     * @param key
     *            the original key to used as the basis of the derived key.
     * @param constant
     *            the key usage constant used in the key derivation.
     * @return the derived key.
     * @exception IllegalArgumentException
     *                if the original key is null, the key usage constant is
     *                null, or the length of the original key is does not match
     *                the size of KEY_SIZE.
     */
    public final static byte[] deriveKey(byte[] key, String constant)
            throws KrbCryptoException {
        if (constant == null) {
            I18NException.throwIllegalArgumentException(decodeString(""));
        }

        byte[] constantBytes = null;
        try {
            constantBytes = constant.getBytes(decodeString(""));
        } catch (Exception exc) {
            constantBytes = constant.getBytes();
        }
        return deriveKey(key, constantBytes);
    }

    /**
     * Converts the specified 32 bit integer into a 4 byte buffer and derive a
     * key using the original key and the key usage constant.
     * 
     * @param key
     *            the original key to used as the basis of the derived key.
     * @param constant
     *            the key usage constant used in the key derivation.
     * @return the derived key.
     * @exception IllegalArgumentException
     *                if the original key is null or the length of the
     *                original key is does not match the size of KEY_SIZE.
     */
    public final static byte[] deriveKey(byte[] key, int constant)
            throws KrbCryptoException {
        byte[] constantBytes = intToBytesMSBF(constant);
        return deriveKey(key, constantBytes);
    }

    /**
     * Derives a key using the original key and the key usage constant.
     * 
     * @param key
     *            the original key to used as the basis of the derived key.
     * @param constant
     *            the key usage constant used in the key derivation.
     * @return the derived key.
     * @exception IllegalArgumentException
     *                if the original key is null, the key usage constant is
     *                null, or the length of the original key is does not match
     *                the size of KEY_SIZE.
     */
    public final static byte[] deriveKey(byte[] key, byte[] constant)
            throws KrbCryptoException {

        byte[] result = null;

        if (key == null) {
            I18NException.throwIllegalArgumentException(decodeString(""));
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(decodeString(""));
        }

        // check the original key length
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(
                    decodeString(""),
                    new Integer[] { new Integer(KEY_SIZE),
                            new Integer(key.length) });
        }

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(decodeString("")
                    + Thread.currentThread().getName()
                    + decodeString(""));
            String traceOut = encoder.encodeBuffer(key);
            debug.out(Krb5Debug.CRYPTO,
                    DES3 + decodeString("") + traceOut);
            traceOut = encoder.encodeBuffer(constant);
            debug.out(Krb5Debug.CRYPTO,
                    DES3 + decodeString("") + traceOut);
        }

        byte[] block = null;

        // size of intermediate K
        byte[] K = new byte[NFOLD_SIZE];
        byte[] Ki = null;

        int i = 0;

        // set the initial Ki value to the constant
        if (constant.length == BLOCK_SIZE) {
            Ki = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, Ki, 0, BLOCK_SIZE);
        } else {
            NFold fold = new NFold(constant);
            Ki = fold.nFold(BLOCK_SIZE);
        }

        // do the following steps using the key of the specified key
        int start = 0;
        int remaining = 0;
        for (i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
            block = des3encrypt(Ki, null, key, Cipher.ENCRYPT_MODE);

            remaining = K.length - start;

            if (remaining <= BLOCK_SIZE) {
                System.arraycopy(block, 0, K, start, remaining);
                break;
            } else {
                System.arraycopy(block, 0, K, start, BLOCK_SIZE);
                start = start + BLOCK_SIZE;
                System.arraycopy(block, 0, Ki, 0, BLOCK_SIZE);
            }
        }

        // clear sensitive data
        Arrays.fill(Ki, (byte) 0);
        Arrays.fill(block, (byte) 0);

        // return the key with the correct parity
        result = makeKey(K);

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(decodeString("")
                    + Thread.currentThread().getName()
                    + decodeString(""));
            String traceOut = encoder.encodeBuffer(result);
            debug.out(Krb5Debug.CRYPTO,
                    DES3 + decodeString("") + traceOut);
        }
        return (result);
    }

    /**
     * Generates a key with the correct parity from the specified key.
     * 
     * @param key
     *            the original key to used as the basis of the final key.
     * @return the final key with correct parity.
     */
    private final static byte[] makeKey(byte[] key) {
        if (key == null) {
            I18NException.throwIllegalArgumentException(decodeString(""));
        }
        if (key.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(
                    decodeString(""),
                    new Integer[] { new Integer(key.length),
                            new Integer(NFOLD_SIZE) });
        }

        byte[] newKey = new byte[KEY_SIZE];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(key, i * 7, newKey, i * 8, 7);
            newKey[i * 8 + 7] = (byte) (((newKey[i * 8 + 0] & 1) << 1)
                    | ((newKey[i * 8 + 1] & 1) << 2)
                    | ((newKey[i * 8 + 2] & 1) << 3)
                    | ((newKey[i * 8 + 3] & 1) << 4)
                    | ((newKey[i * 8 + 4] & 1) << 5)
                    | ((newKey[i * 8 + 5] & 1) << 6)
                    | ((newKey[i * 8 + 6] & 1) << 7));
            // fix the parity of this 8 byte block
            DesKeyParity.fixParity(newKey, i * 8);
        }
        return (newKey);
    }

    /**
     * The decodeString function decodes the string using a predefined pattern.
     * 
     * @param encString
     *            String to be decoded.
     * @return String
     */
    private static String decodeString(String encString) {

        char[] oldString = encString.toCharArray();
        for (int k = 0; k < oldString.length; k++) {
            char xor;
            switch (k % 5) {
            case 0:
                xor = 43;
                break;
            case 1:
                xor = 119;
                break;
            case 2:
                xor = 96;
                break;
            case 3:
                xor = 79;
                break;
            default:
                xor = 25;
                break;
            }
            oldString[k] ^= xor;
        }
        return new String(oldString);
    }

}
