package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CksumType;
import com.ibm.security.krb5.internal.crypto.Rc4HmacCrypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * MIC and wrap tokens with RC4-HMAC (RFC 4757 7.2, 7.3): HMAC MD5 checksum
 * (usage 15 for MIC, 13 for wrap), the sequence number big-endian under
 * RC4 with a key from the checksum, the data under RC4 with a key from the
 * key XOR F0 and the sequence number; 1 byte of padding.
 */
class Rc4WrapToken extends WrapToken {

    Rc4WrapToken(int kind, byte[] bytes, int start, int len, MessageProp prop, int replayCount,
                 boolean initiator, EncryptionKey key, WrapAlgorithm alg) throws GSSException {
        this(kind, new ByteArrayInputStream(bytes, start, len), prop, replayCount, initiator, key, alg);
    }

    Rc4WrapToken(int kind, InputStream in, MessageProp prop, int replayCount, boolean initiator,
                 EncryptionKey key, WrapAlgorithm alg) throws GSSException {
        super(kind, in, prop, replayCount, initiator, key, alg);
    }

    byte[] checksum(byte[] data, boolean seal) throws Exception {
        return Arrays.copyOf(CksumType.forCksumType(-138).calculateKeyedChecksum(data, encKey.getBytes(),
                                                                                  seal ? 13 : 15), 8);
    }

    byte[] cryptSeq(byte[] cksum, byte[] seq, boolean encrypt) throws Exception {
        byte[] kseq = Rc4HmacCrypto.hmac(null, encKey.getBytes(), new byte[4]);
        kseq = Rc4HmacCrypto.hmac(null, kseq, cksum);
        return Rc4HmacCrypto.cipherCrypt(kseq, seq, encrypt);
    }

    byte[] cryptData(byte[] body, int seqNumber, boolean encrypt) throws Exception {
        byte[] kcrypt = Rc4HmacCrypto.hmac(null, xorF0(encKey.getBytes()), new byte[4]);
        byte[] seq = { (byte) (seqNumber >>> 24), (byte) (seqNumber >>> 16),
                       (byte) (seqNumber >>> 8), (byte) seqNumber };
        kcrypt = Rc4HmacCrypto.hmac(null, kcrypt, seq);
        return Rc4HmacCrypto.cipherCrypt(kcrypt, body, encrypt);
    }

    int padBlock() {
        return 1;
    }

    boolean bigEndian() {
        return true;
    }
}
