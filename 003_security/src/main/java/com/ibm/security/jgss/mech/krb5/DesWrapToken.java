/*
 * Supplies the DES and DES3 primitives that WrapToken calls while building and reading MIC and
 * wrap tokens: the checksum, the sequence number encryption and the data encryption. Each one
 * picks DES3 when the sign algorithm is 5 and DES otherwise. Both constructors route their bytes
 * through a stream into WrapToken, which frames and parses the token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CksumType;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.DesKeyParity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * MIC and wrap tokens with DES (RFC 1964: DES MAC MD5 checksum, DES-CBC
 * sealing with the key XOR F0) and with DES3-KD (HMAC SHA1 checksum with
 * the key derived for usage 23, DES3-CBC sealing). The sequence number is
 * encrypted with the key and the first 8 checksum bytes as IV.
 */
class DesWrapToken extends WrapToken {

    DesWrapToken(int kind, byte[] bytes, int start, int len, MessageProp prop, int replayCount,
                 boolean initiator, EncryptionKey key, WrapAlgorithm alg) throws GSSException {
        this(kind, new ByteArrayInputStream(bytes, start, len), prop, replayCount, initiator, key, alg);
    }

    DesWrapToken(int kind, InputStream in, MessageProp prop, int replayCount, boolean initiator,
                 EncryptionKey key, WrapAlgorithm alg) throws GSSException {
        super(kind, in, prop, replayCount, initiator, key, alg);
    }

    private boolean des3() {
        return sealAlgorithm.getSignAlgorithm() == 5;
    }

    byte[] checksum(byte[] data, boolean seal) throws Exception {
        byte[] key = encKey.getBytes();
        if (des3()) {
            return CksumType.forCksumType(12).calculateKeyedChecksum(data, key, Des3EType.KD_GSS_DES_MIC);
        }
        // The DES MAC is the MD5 digest of the header and body, CBC-encrypted under the session
        // key with a zero IV; the last 8 ciphertext bytes form the MAC, so the 16-byte digest
        // yields ciphertext bytes 8 to 15.
        byte[] mac = DesKeyParity.cbc(Cipher.ENCRYPT_MODE, MessageDigest.getInstance("MD5").digest(data), key, new byte[8]);
        return Arrays.copyOfRange(mac, mac.length - 8, mac.length);
    }

    byte[] cryptSeq(byte[] cksum, byte[] seq, boolean encrypt) throws Exception {
        // The IV is the first 8 checksum bytes, which travel in clear beside SND_SEQ, so decode
        // can decrypt the sequence number before it verifies the checksum.
        byte[] iv = Arrays.copyOf(cksum, 8);
        if (des3()) {
            return Des3EType.des3encrypt(seq, iv, encKey.getBytes(),
                                         encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        }
        return DesKeyParity.cbc(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, seq,
                                encKey.getBytes(), iv);
    }

    byte[] cryptData(byte[] body, int seqNumber, boolean encrypt) throws Exception {
        if (des3()) {
            return Des3EType.des3encrypt(body, null, encKey.getBytes(),
                                         encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        }
        // Only DES uses the key XOR F0 here, with a zero IV; the DES3 branch passes the plain key
        // and null as IV.
        return DesKeyParity.cbc(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, body,
                                xorF0(encKey.getBytes()), new byte[8]);
    }

    int padBlock() {
        return 8;
    }

    boolean bigEndian() {
        return false;
    }
}
