package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KdcErrException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A checksum type (RFC 3961, RFC 4757), found by its number with
 * {@link #forCksumType forCksumType}.
 */
public abstract class CksumType {

    /**
     * Returns the checksum type with the given number.
     *
     * @exception KdcErrException KDC_ERR_SUMTYPE_NOSUPP if the type is not
     *            supported.
     */
    public static CksumType forCksumType(int cksumType)
            throws KdcErrException {
        switch (cksumType) {
        case 7:
            return new RsaMd5();
        case 12:
            return new HmacSha1Des3Kd();
        case -138:
            return new HmacMd5();
        default:
            throw new KdcErrException(15);
        }
    }

    /**
     * Returns the checksum of the data, for the types that take no key.
     *
     * @exception KrbCryptoException if the type needs a key.
     */
    public byte[] calculateChecksum(byte[] data) throws KrbCryptoException {
        throw new KrbCryptoException("checksum type needs a key", true);
    }

    /**
     * Returns the checksum of the data; types that take no key ignore the
     * key and the key usage.
     */
    public byte[] calculateKeyedChecksum(byte[] data, byte[] key, int usage)
            throws KrbCryptoException {
        return calculateChecksum(data);
    }

    /**
     * The CRC-32 of RFC 3961 section 6.1.3 (initial value 0, no final
     * complement), least significant byte first.
     */
    static byte[] crc32(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return new byte[] { (byte) crc, (byte) (crc >>> 8),
                            (byte) (crc >>> 16), (byte) (crc >>> 24) };
    }

    static byte[] md5(byte[] data) throws KrbCryptoException {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /** rsa-md5 (7). */
    static final class RsaMd5 extends CksumType {
        public byte[] calculateChecksum(byte[] data)
                throws KrbCryptoException {
            return md5(data);
        }
    }

    /**
     * hmac-sha1-des3-kd (12): HMAC-SHA1 under the key derived from the key
     * and the key usage (RFC 3961 section 5.3), through {@link Des3EType}.
     */
    static final class HmacSha1Des3Kd extends CksumType {
        public byte[] calculateKeyedChecksum(byte[] data, byte[] key,
                int usage) throws KrbCryptoException {
            byte[] constant = new byte[5];
            Des3EType.intToBytesMSBF(usage, constant);
            constant[4] = Des3EType.KD_CHECKSUM;
            return Des3EType.hmacSha1(data, Des3EType.deriveKey(key, constant));
        }
    }

    /**
     * hmac-md5 (-138) of RFC 4757, through the HMAC of
     * {@link Rc4HmacCrypto}.
     */
    static final class HmacMd5 extends CksumType {
        private static final byte[] SIGNATURE_KEY =
            "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

        public byte[] calculateKeyedChecksum(byte[] data, byte[] key,
                int usage) throws KrbCryptoException {
            try {
                byte[] ksign = Rc4HmacCrypto.hmac(null, key, SIGNATURE_KEY);
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(Rc4HmacCrypto.intToBytes(usage));
                return Rc4HmacCrypto.hmac(null, ksign, md5.digest(data));
            } catch (KrbCryptoException e) {
                throw e;
            } catch (Exception e) {
                throw new KrbCryptoException(e.toString(), true);
            }
        }
    }
}
