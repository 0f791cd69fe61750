package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * MIC and wrap tokens with DES (RFC 1964: DES MAC MD5 checksum, DES-CBC
 * sealing with the key XOR F0) and with DES3-KD (HMAC SHA1 checksum with
 * the key derived for usage 23, DES3-CBC sealing). The sequence number is
 * encrypted with the key and the first 8 checksum bytes as IV.
 */
class DesWrapToken extends WrapToken {

    /** Key usage of the DES3 token checksum (KG_USAGE_SIGN). */
    private static final int SIGN_USAGE = Des3EType.KD_GSS_DES_MIC;

    DesWrapToken(int kind, byte[] bytes, int start, int len, MessageProp prop, int replayCount,
                 boolean conf, EncryptionKey key, WrapAlgorithm alg) throws GSSException {
        this(kind, new ByteArrayInputStream(bytes, start, len), prop, replayCount, conf, key, alg);
    }

    DesWrapToken(int kind, InputStream in, MessageProp prop, int replayCount, boolean conf,
                 EncryptionKey key, WrapAlgorithm alg) throws GSSException {
        super(kind, in, prop, replayCount, conf, key, alg);
    }

    private boolean des3() {
        return sealAlgorithm.getSignAlgorithm() == 5;
    }

    byte[] checksum(byte[] header, byte[] body, boolean seal) throws Exception {
        byte[] key = encKey.getBytes();
        if (des3()) {
            byte[] kc = Des3EType.deriveKey(key, new byte[] { 0, 0, 0, SIGN_USAGE, (byte) 0x99 });
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(kc, "HmacSHA1"));
            mac.update(header);
            return mac.doFinal(body);
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(header);
        byte[] mac = des(key, new byte[8], md5.digest(body), true);
        return Arrays.copyOfRange(mac, mac.length - 8, mac.length);
    }

    byte[] cryptSeq(byte[] cksum, byte[] seq, boolean encrypt) throws Exception {
        byte[] iv = Arrays.copyOf(cksum, 8);
        if (des3()) {
            return Des3EType.des3encrypt(seq, iv, encKey.getBytes(),
                                         encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        }
        return des(encKey.getBytes(), iv, seq, encrypt);
    }

    byte[] cryptData(byte[] body, int seqNumber, boolean encrypt) throws Exception {
        if (des3()) {
            return Des3EType.des3encrypt(body, null, encKey.getBytes(),
                                         encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        }
        return des(xorF0(encKey.getBytes()), new byte[8], body, encrypt);
    }

    int padBlock() {
        return 8;
    }

    boolean bigEndian() {
        return false;
    }

    private static byte[] des(byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
