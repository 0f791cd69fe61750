package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES key parity, weak keys, DES CBC and the DES string-to-key function
 * (RFC 3961 section 6.2).
 */
public final class DesKeyParity {

    // the weak and semi-weak DES keys (FIPS 74), with odd parity
    private static final long[] WEAK_KEYS = {
        0x0101010101010101L, 0xFEFEFEFEFEFEFEFEL,
        0xE0E0E0E0F1F1F1F1L, 0x1F1F1F1F0E0E0E0EL,
        0x01FE01FE01FE01FEL, 0xFE01FE01FE01FE01L,
        0x1FE01FE00EF10EF1L, 0xE01FE01FF10EF10EL,
        0x01E001E001F101F1L, 0xE001E001F101F101L,
        0x1FFE1FFE0EFE0EFEL, 0xFE1FFE1FFE0EFE0EL,
        0x011F011F010E010EL, 0x1F011F010E010E01L,
        0xE0FEE0FEF1FEF1FEL, 0xFEE0FEE0FEF1FEF1L
    };

    private DesKeyParity() {
    }

    /**
     * Sets the low bit of each of the 8 bytes at <code>offset</code> so
     * that every byte has odd parity.
     */
    public static void fixParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xfe;
            key[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
        }
    }

    /**
     * Fixes the parity of a DES key and changes a weak key into a strong
     * one by XOR of its last byte with 0xF0 (RFC 3961 key_correction).
     */
    static void keyCorrection(byte[] key) {
        fixParity(key, 0);
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (key[i] & 0xff);
        }
        for (long weak : WEAK_KEYS) {
            if (value == weak) {
                key[7] ^= (byte) 0xF0;
                return;
            }
        }
    }

    /**
     * The DES string-to-key function (mit_des_string_to_key of RFC 3961):
     * the UTF-8 bytes of the string, padded with zeros to 8 bytes, are
     * fan-folded into 56 bits, made a key, and the key is the DES CBC
     * checksum of the padded string under that key.
     *
     * @param str the password followed by the salt.
     * @return the 8-byte DES key.
     */
    public static byte[] stringToKey(String str) throws KrbCryptoException {
        byte[] in = str.getBytes(StandardCharsets.UTF_8);
        byte[] s = new byte[Math.max(8, (in.length + 7) / 8 * 8)];
        System.arraycopy(in, 0, s, 0, in.length);

        byte[] key = fanFold(s);
        keyCorrection(key);
        byte[] out = cbc(Cipher.ENCRYPT_MODE, s, key, key);
        System.arraycopy(out, out.length - 8, key, 0, 8);
        keyCorrection(key);
        return key;
    }

    /**
     * Encrypts or decrypts with DES in CBC mode.
     */
    public static byte[] cbc(int mode, byte[] data, byte[] key, byte[] ivec)
            throws KrbCryptoException {
        try {
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(mode, new SecretKeySpec(key, "DES"),
                     new IvParameterSpec(ivec));
            return des.doFinal(data);
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * XORs the low 7 bits of every byte of each 8-byte block into 56 bits,
     * every second block bit-reversed, and spreads the 56 bits over the
     * high 7 bits of 8 bytes.
     */
    static byte[] fanFold(byte[] s) {
        long temp = 0;
        for (int block = 0; block < s.length / 8; block++) {
            long bits = 0;
            for (int i = 0; i < 8; i++) {
                bits = (bits << 7) | (s[block * 8 + i] & 0x7f);
            }
            if ((block & 1) != 0) {
                bits = Long.reverse(bits) >>> 8;
            }
            temp ^= bits;
        }
        byte[] key = new byte[8];
        for (int i = 0; i < 8; i++) {
            key[i] = (byte) (((temp >>> (49 - 7 * i)) & 0x7f) << 1);
        }
        return key;
    }
}
