/*
 * A variant with type number 24 that derives one 16-byte key per usage with an empty prefix and
 * keeps two versions of it: an unmasked copy that keys the checksum MAC, and a masked copy with
 * bytes 7 to 15 set to 0xAB that keys the derivation of the cipher key. It reuses the parent's
 * encryptData and decryptData, so the message layout and the plaintext storage stay the same.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

import javax.crypto.Mac;

public class Rc4HmacExpCrypto extends Rc4HmacCrypto {

    private static final byte FILL_BYTE = (byte) 0xAB;
    private byte[] keyCopy = null;
    private byte[] maskedKey = null;

    public int eType() {
        return 24;
    }

    public int keyType() {
        return 24;
    }

    public byte[] encrypt(final byte[] plainText, final byte[] keyBytes,
            final int usage) throws KrbCryptoException {

        setupKeys(keyBytes, usage);
        // The masked key derives the cipher key and the unmasked copy computes the checksum.
        return encryptData(plainText, maskedKey, keyCopy);
    }

    public void decrypt(final byte[] cipherText, final byte[] keyBytes,
            final int usage) throws KrbApErrException, KrbCryptoException {

        setupKeys(keyBytes, usage);
        decryptData(cipherText, maskedKey, keyCopy);
    }

    public static byte[] checksumWithUsage(Mac hmac, byte[] keyBytes,
            final int usage, boolean doFill) throws KrbCryptoException {
        if (keyBytes == null) {
            I18NException.throwIllegalArgumentException(decodeString2(""));
        }

        byte[] K1;
        byte[] usageBytes = intToBytes(usage);

        // prefix | usage bytes
        byte[] usage_as_bytes = new byte[EMPTY_PREFIX.length
                + usageBytes.length];

        // Copy the prefix to the front
        System.arraycopy(EMPTY_PREFIX, 0, usage_as_bytes, 0, EMPTY_PREFIX.length);

        // Copy the usage bytes after it
        System.arraycopy(usageBytes, 0, usage_as_bytes, EMPTY_PREFIX.length,
                usageBytes.length);
        try {
            K1 = hmacSlice(hmac, keyBytes, usage_as_bytes, 0,
                    usage_as_bytes.length);

            if (doFill) {
                // Fills indices 7 to 15 (nine bytes) and keeps the first seven; this relies on
                // hmacSlice always returning 16 bytes.
                Arrays.fill(K1, 7, 16, FILL_BYTE);
            }

            return K1;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

    }

    public static byte[] checksumForUsage(byte[] keyBytes, final int usage,
            boolean doFill) throws KrbCryptoException {
        return checksumWithUsage(null, keyBytes, usage, doFill);
    }

    private void setupKeys(byte[] keyBytes, final int usage)
            throws KrbCryptoException {
        maskedKey = checksumForUsage(keyBytes, usage, false);
        keyCopy = new byte[maskedKey.length];
        // The copy is taken before the masking below, so keyCopy keeps all 16 derived bytes.
        System.arraycopy(maskedKey, 0, keyCopy, 0, maskedKey.length);
        Arrays.fill(maskedKey, 7, 16, FILL_BYTE);
    }

    private static String decodeString2(final String str) {
        final char[] ca = str.toCharArray();

        int i = 0;
        while (i < ca.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 48;
                break;
            case 1:
                key = 71;
                break;
            case 2:
                key = 52;
                break;
            case 3:
                key = 94;
                break;
            default:
                key = 95;
                break;
            }
            ca[i] = (char) (ca[i] ^ key);
            i++;
        }

        return new String(ca);
    }
}
