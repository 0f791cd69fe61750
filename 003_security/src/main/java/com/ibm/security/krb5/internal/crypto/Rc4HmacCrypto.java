/*
 * Turns a password into a key by hashing its UTF-16LE bytes, and derives a separate key for each
 * usage number by applying a keyed MAC to that number's four little-endian bytes. The
 * three-argument encrypt and decrypt first call initKeys, which stores the derived key and an
 * equal copy in instance fields that encryptData and decryptData then read. encryptData produces
 * checksum | cipher(confounder | input): the checksum is a MAC over confounder | input, and the
 * cipher key is a MAC over that checksum. decryptData reverses these steps, checks the checksum
 * and stores the result in plaintext, which decryptedData returns afterwards. The other encrypt
 * and decrypt overloads and calculateChecksum always throw.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Rc4HmacCrypto extends EncryptionType {

    public static final int KEY_USAGE_1 = 1;
    public static final int KEY_USAGE_10 = 10;
    public static final int KEY_USAGE_11 = 11;
    public static final int KEY_USAGE_12 = 12;
    public static final int KEY_USAGE_2 = 2;

    public static final int KEY_USAGE_6 = 6;
    public static final int KEY_USAGE_7 = 7;
    public static final int KEY_USAGE_8 = 8;
    public static final int KEY_USAGE_8_ALT = 8;
    public static final int KEY_USAGE_8_ALT2 = 8;

    /**
     * Sizes in bytes; CHECKSUM_SIZE is also the length that hmacSlice forces on every MAC result.
     */
    private static final int CHECKSUM_SIZE = 16;
    private static final int CONFOUNDER_SIZE = 8;
    private static final int KEY_SIZE = 16; // 128 bits

    /**
     * Instance state that initKeys overwrites on every three-argument encrypt or decrypt call, so
     * each call works with the keys of its own usage.
     */
    private byte[] encryptionKey = null;
    private byte[] integrityKey = null;
    /**
     * Holds the plaintext of the last decryption that passed the checksum, or null; a failed check
     * leaves the previous value in place.
     */
    private byte[] plaintext = null;

    /**
     * Read once when the class loads; hexEncoder is created only if the flag is true at that
     * moment.
     */
    private static boolean debug = Krb5Debug.on(Krb5Debug.CRYPTO);
    private static HexDumpEncoder hexEncoder = null;

    /**
     * Zero-length arrays; the subclass puts EMPTY_PREFIX in front of the usage bytes, so it adds
     * nothing to them.
     */
    public static final byte[] EMPTY_BYTES;
    public static final byte[] EMPTY_PREFIX;

    static {
        if (debug) {
            hexEncoder = new HexDumpEncoder();
        }
        EMPTY_BYTES = new byte[] {};
        EMPTY_PREFIX = new byte[] {};
    }

    /*
     * Convert an integer to little-endian bytes; used to convert key usage
     * into bytes
     */
    public static byte[] intToBytes(final int i) {
        // Least significant byte first, e.g. 9 gives {0x09,0x00,0x00,0x00} and 0x01020304 gives
        // {0x04,0x03,0x02,0x01}; the casts keep only the low 8 bits of each shift.
        byte[] bs = { (byte) i, (byte) (i >>> 8), (byte) (i >>> 16),
                (byte) (i >>> 24) };

        debugLog(decodeString("") + i + decodeString(""));
        debugHexDump(bs);
        return bs;
    }

    /*
     * Check if an integer is positive
     */
    public static boolean isPositive(final int i) {
        return (i > 0);
    }

    /**
     * Convert the password into a secret key
     *
     * @param pswd String representing the password.
     *
     * @return Key byte array representing the secret key.
     *
     * @throws KrbCryptoException
     */
    public static byte[] stringToKey(final String pswd)
            throws KrbCryptoException {
        byte[] digest = null;
        byte[] passwd = null;
        MessageDigest md = null;

        try {
            // Each char becomes two bytes, low byte first, e.g. "A" gives {0x41,0x00}.
            passwd = toUtf16LeBytes(pswd);

            /*
             * Hash the password bytes, which gives the key.
             */
            md = MessageDigest.getInstance(decodeString(""));
            // The digest itself is the key, with no salt or iteration count, so a given password
            // always yields the same key.
            md.update(passwd);
            digest = md.digest();

            // The password and the derived key are not written to the log
            debugLog(decodeString("") + "***" + decodeString(""));

            return digest; // key
        } catch (Exception e) {
            // Any failure, including an unavailable algorithm, comes out as a KrbCryptoException.
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    private static byte[] toUtf16LeBytes(final String s) {
        byte[] bt = null;
        if (s == null) {
            // Invalid parameter exception
            I18NException.throwIllegalArgumentException(decodeString(""));
        }

        // Each char, including each half of a surrogate pair, is encoded separately, so the output
        // length is always 2 * s.length().
        char[] chars = new char[s.length()];
        s.getChars(0, chars.length, chars, 0);
        bt = new byte[chars.length * 2];
        int i, j = 0;
        for (i = 0; i < chars.length; i++) {
            bt[j++] = (byte) (chars[i] & 0xff);
            bt[j++] = (byte) (((chars[i] & 0xffff) >>> 8));
        }

        return bt;
    }

    /**
     * The default implementation of the encryption algorithm.
     *
     * @param input the message to be protected.
     *
     * @param keyBytes the encryption key of the message.
     *
     * @param usage the key usage used to derive the keys.
     *
     * @return ciphertext byte array - the encrypted message.
     *
     * @throws KrbCryptoException
     */

    public byte[] encrypt(final byte[] input, final byte[] keyBytes,
            final int usage) throws KrbCryptoException {

        byte[] cipherText = null;

        if (input == null) {
            // Should throw exception
            I18NException.throwIllegalArgumentException(decodeString(""));
        }

        // Must run before encryptData because it sets the encryptionKey and integrityKey fields
        // passed next.
        initKeys(keyBytes, usage);
        cipherText = encryptData(input, encryptionKey, integrityKey);

        if (debug) {
            debugLog(decodeString("") + usage + decodeString(""));
            debugHexDump(input);
            debugHexDump(keyBytes);
            debugHexDump(cipherText);
        }

        return cipherText;
    }

    protected byte[] encryptData(final byte[] input, final byte[] eKey,
            final byte[] hashKey) throws KrbCryptoException {
        byte[] output = null; // checksum + ciphertext
        final int confounderSize = CONFOUNDER_SIZE;
        final int checksumSize = CHECKSUM_SIZE;

        try {
            /* always starts with block of random bytes */
            byte[] confounder = Confounder.bytes(confounderSize);
            // X has length 8 + input.length; the random confounder in front means that equal
            // inputs give different output.
            byte[] X = new byte[confounderSize + input.length]; // confounder
                                                                // | input
            System.arraycopy(confounder, 0, X, 0, confounderSize);
            System.arraycopy(input, 0, X, confounderSize, input.length);

            /*
             * checksum = HMAC(hashKey, confounder | input)
             */
            Mac hmac = Mac.getInstance(decodeString(""));
            // k1 is the 16-byte checksum; it also feeds the cipher key, so a new confounder gives
            // a new cipher key.
            byte[] k1 = hmac(hmac, hashKey, X);

            /*
             * cipher key = HMAC(eKey, checksum)
             */
            byte[] k2 = hmacSlice(hmac, eKey, k1, 0, checksumSize);

            // The cipher output is as long as X, which the length check below relies on.
            byte[] ciphertext = cipherEncrypt(k2, X);

            /*
             * output = checksum | encrypted(confounder | input)
             */
            output = new byte[checksumSize + ciphertext.length];

            /* Write output string */
            // Checksum = HMAC
            System.arraycopy(k1, 0, output, 0, checksumSize);
            System.arraycopy(ciphertext, 0, output, checksumSize, ciphertext.length);

            // final sanity check on length
            final int calculatedLen = checksumSize + input.length + confounderSize;
            
            // For a 20-byte input: 16 + 20 + 8 = 44, and output is 16 + 28 = 44; a mismatch means
            // the cipher changed the length.
            if (calculatedLen != output.length) {
                throw new KrbCryptoException(decodeString(""), new Integer[] {
                        new Integer(output.length), new Integer(calculatedLen) });
            }
        } catch (KrbCryptoException kcE) {
            // Rethrown as is, so the generic catch below does not wrap it a second time.
            throw kcE;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        return output;
    }

    /**
     * Returns nothing; on success the result is in plaintext and is read through decryptedData.
     */
    public void decrypt(final byte[] cipherText, final byte[] keyBytes,
            final int usage) throws KrbApErrException, KrbCryptoException {
        if (cipherText == null) {
            I18NException.throwIllegalArgumentException(decodeString(""));
        }

        initKeys(keyBytes, usage);
        decryptData(cipherText, encryptionKey, integrityKey);

        if (debug) {
            debugLog(decodeString("") + usage + decodeString(""));
            debugHexDump(cipherText);
            debugHexDump(keyBytes);
            debugHexDump(plaintext);
        }
    }

    protected void decryptData(final byte[] input, final byte[] dKey, final byte[] iKey)
            throws KrbApErrException, KrbCryptoException {
        // cipher string would be
        // checksum | encrypted(confounder | plain-text)

        final int confounderSize = CONFOUNDER_SIZE;
        final int checksumSize = CHECKSUM_SIZE;

        // At least 24 bytes are needed, 16 for the checksum and 8 for the confounder; exactly 24
        // decrypts to an empty plaintext.
        if (input == null || input.length < checksumSize + confounderSize) {
            throw new KrbCryptoException(decodeString(""), false);
        }

        try {
            // A MAC is initialised with a secret key to produce a
            // message authentication code.
            Mac hmac = Mac.getInstance(decodeString(""));
            byte[] localChecksum = null;
            byte[] m = null;
            byte[] k1 = null;
            byte[] k2 = null;
            byte[] decrypted = null;

            /* calculate k1 */
            k1 = hmacSlice(hmac, dKey, input, 0, checksumSize);

            // getting ciphertext
            byte[] cipherText = new byte[input.length - checksumSize];
            System.arraycopy(input, checksumSize, cipherText, 0, cipherText.length);

            decrypted = cipherDecrypt(k1, cipherText);

            // Remove confounder
            m = new byte[input.length - checksumSize - confounderSize];
            // m drops the 8 confounder bytes, so its length is input.length - 24.
            System.arraycopy(decrypted, confounderSize, m, 0, m.length);

            // Verify integrity
            // localChecksum = HMAC(iKey, confounder | plain-text)
            localChecksum = hmac(hmac, iKey, decrypted);

            // Checksum received with the message
            k2 = new byte[checksumSize];
            System.arraycopy(input, 0, k2, 0, checksumSize);

            // MessageDigest.isEqual compares the received and computed checksums byte by byte.
            if (MessageDigest.isEqual(k2, localChecksum)) {
                if (plaintext != null) {
                    Arrays.fill(plaintext, (byte) 0);
                }
                // The old plaintext is zeroed before being replaced, so its bytes do not stay in
                // the discarded array.
                plaintext = m;
            } else {
                if (debug) {
                    debugLog(decodeString("") + k2
                            + decodeString("") + localChecksum);
                }
                throw new KrbCryptoException( decodeString(""), false);
            }
        } catch (KrbCryptoException kcE) {
            throw kcE;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /*
     * Derives a key from the base key and the key usage number.
     * 
     * The key is the Kerberos session key. The constant is the context of use
     * of this key. Key usage is used to segment keys into usage so that the
     * keys cannot be used in the wrong context.
     */

    public static byte[] deriveKey(byte[] key, int usage)
            throws KrbCryptoException {
        // Passing null makes hmacSlice create its own Mac instance.
        return deriveKeyWithMac(null, key, usage);
    }
    
    public static byte[] deriveKeyWithMac(Mac hmac, final byte[] key,
            int usage) throws KrbCryptoException {
        if (key == null) {
            I18NException.throwIllegalArgumentException(decodeString(""));
        }

        byte[] derivedKey = null;
        byte[] usageBytes = intToBytes(usage);

        try {
            // result is cropped to the checksum size
            derivedKey = hmacSlice(hmac, key, usageBytes, 0,
                    usageBytes.length);
            
            if (debug) {
                debugLog(decodeString("") + usage + decodeString(""));
                debugHexDump(key);
                debugHexDump(derivedKey);
            }
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        
        return derivedKey;
    }

    private void initKeys(byte[] baseKey, int usage) throws KrbCryptoException {
        // integrityKey is a separate array with the same bytes, so changes to one never touch the
        // other.
        encryptionKey = deriveKey(baseKey, usage);
        integrityKey = new byte[encryptionKey.length];
        System.arraycopy(encryptionKey, 0, integrityKey, 0, encryptionKey.length);
    }

    private byte[] cipherEncrypt(byte[] key, byte[] input) throws Exception {
        return cipherCrypt(key, input, true);
    }

    private byte[] cipherDecrypt(byte[] key, byte[] cipherText) throws Exception {
        return cipherCrypt(key, cipherText, false);
    }

    /*
     * if doEncrypt is true then encryption mode is used else decryption is
     * used.
     */

    public static byte[] cipherCrypt(byte[] key, final byte[] data, final boolean doEncrypt)
            throws Exception {
        return cipherCryptRange(key, data, 0, data.length, doEncrypt);
    }

    public static byte[] cipherCryptRange(byte[] key, final byte[] data, final int start,
            final int len, final boolean doEncrypt) throws Exception {
        // A new Cipher is created and initialised on every call, so no cipher state carries over
        // from one message to the next.
        final Cipher cipher = Cipher.getInstance(decodeString(""));
        SecretKeySpec skey = new SecretKeySpec(key, decodeString(""));

        if (doEncrypt) {
            cipher.init(Cipher.ENCRYPT_MODE, skey);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, skey);
        }

        byte[] result = cipher.doFinal(data, start, len);

        if (Rc4HmacCrypto.debug) {
            debugLog(decodeString("") + start + decodeString("") + len
                    + decodeString("") + doEncrypt + decodeString(""));
            debugHexDump(data);
            debugHexDump(key);
            debugHexDump(result);
        }

        return result;
    }

    public static byte[] hmac(final Mac mac, byte[] key, byte[] input)
            throws Exception {
        return hmacSlice(mac, key, input, 0, input.length);
    }

    public static byte[] hmacSlice(Mac mac, byte[] key, byte[] input,
            int offset, int length) throws Exception {
        // A Mac passed in by the caller is re-initialised with this key, replacing whatever key it
        // held before.
        if (mac == null) {
            mac = Mac.getInstance(decodeString(""));
        }
        // Begin hmac algorithm
        mac.init(new SecretKeySpec(key, decodeString("")));
        mac.update(input, offset, length);
        byte[] output = mac.doFinal();

        // Longer results keep their first 16 bytes and shorter ones are rejected, so every
        // returned array is exactly 16 bytes long.
        if (output.length > CHECKSUM_SIZE) {
            // Crop to the correct crypto size
            byte[] result = new byte[CHECKSUM_SIZE];
            System.arraycopy(output, 0, result, 0, CHECKSUM_SIZE);
            output = result;
        } else if (output.length < CHECKSUM_SIZE) {
            throw new KrbCryptoException(decodeString(""), new Integer[] {
                    new Integer(output.length), new Integer(CHECKSUM_SIZE) });
        }

        debugLog(decodeString("") + offset + decodeString("") + length + decodeString(""));
        debugHexDump(input);
        debugHexDump(key);
        debugHexDump(output);

        return output;
    }

    /**
     * Ignores its argument and returns the field set by the last successful decryptData, or null
     * if none has succeeded yet.
     */
    public byte[] decryptedData(final byte[] data) {
        return plaintext;
    }

    /**
     * eType and keyType both return 23; the subclass returns 24 for both.
     */
    public int eType() {
        return 23;
    }

    public int confounderSize() {
        return CONFOUNDER_SIZE;
    }

    /**
     * No padding is added: the output length is always input + confounder + checksum, as the check
     * in encryptData requires.
     */
    public int minimumPadSize() {
        return 0;
    }

    public int blockSize() {
        return 0;
    }

    public int checksumSize() {
        return CHECKSUM_SIZE;
    }

    public int checksumType() {
        return -1;
    }

    public int keyType() {
        return 23;
    }

    public int keySize() {
        return KEY_SIZE;
    }

    /**
     * These entry points are not supported by this type and always throw.
     */
    public byte[] calculateChecksum(final byte[] basekey, final int usage)
            throws KrbCryptoException {
        throw new KrbCryptoException(
                decodeString(""),
                new String[] { decodeString("") });
    }

    public byte[] encrypt(final byte[] data, final byte[] key) throws KrbCryptoException {
        throw new KrbCryptoException(
                decodeString(""),
                new String[] { decodeString(""),
                        decodeString("") });
    }

    public byte[] encrypt(final byte[] data, final byte[] key, final byte[] ivec)
            throws KrbCryptoException {
        throw new KrbCryptoException(
                decodeString(""),
                new String[] { decodeString(""),
                        decodeString("") });
    }

    public void decrypt(final byte[] data, final byte[] key) throws KrbApErrException, KrbCryptoException {
        throw new KrbCryptoException(
                decodeString(""),
                new String[] { decodeString(""),
                        decodeString("") });
    }

    public void decrypt(final byte[] data, final byte[] key, final byte[] ivec)
            throws KrbApErrException, KrbCryptoException {
        throw new KrbCryptoException(
                decodeString(""),
                new String[] { decodeString(""),
                        decodeString("") });
    }

    /**
     * The debug flag is checked on every call, not only the static flag read once at class load.
     */
    static void debugLog(final String message) {
        if (!Krb5Debug.on(Krb5Debug.CRYPTO))
            return;

        final String threadName = Thread.currentThread().getName();
        final Krb5Debug krb5Debug = new Krb5Debug(decodeString("") + threadName
                + decodeString(""));
        krb5Debug.out(Krb5Debug.CRYPTO, message);
        // System.out is flushed after each message.
        System.out.flush();
    }

    static void debugHexDump(final byte[] someBytes) {
        if (!Krb5Debug.on(Krb5Debug.CRYPTO))
            return;

        final String threadName = Thread.currentThread().getName();
        final Krb5Debug krb5Debug = new Krb5Debug(decodeString("") + threadName
                + decodeString(""));
        krb5Debug.out(Krb5Debug.CRYPTO, hexEncoder.encodeBuffer(someBytes));
        System.out.flush();
    }

    /**
     * XORs each char with one of five keys, chosen by its position modulo 5; an empty input
     * returns an empty string.
     */
    private static String decodeString(final String aString) {
        final char[] charString = aString.toCharArray();

        int y = 0;
        while (y < charString.length) {
            int key;
            switch (y % 5) {
            case 0:
                key = 82;
                break;
            case 1:
                key = 109;
                break;
            case 2:
                key = 105;
                break;
            case 3:
                key = 89;
                break;
            default:
                key = 108;
                break;
            }
            charString[y] = (char) (charString[y] ^ key);
            y++;
        }

        return new String(charString);
    }

}
