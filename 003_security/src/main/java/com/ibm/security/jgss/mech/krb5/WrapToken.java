package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The MIC token (TOK_ID 01 01) and, when created through this class, the
 * wrap token (TOK_ID 02 01) of RFC 1964 and RFC 4757:
 * header (8) | SND_SEQ (8) | SGN_CKSUM (8 or 20) [| confounder (8) | data | padding],
 * framed by the GSS token header. The subclasses give the algorithms.
 *
 * Kind 1 builds an outgoing token from the message; kind 2 reads an
 * incoming token, which decode() turns into a kind 3 token holding the
 * sequence number and, for a wrap token, the payload. The initiator flag
 * of the constructors sets the direction bytes of the sequence number.
 */
abstract class WrapToken extends Krb5MessageToken {

    private static final byte[] wrapPrefix = { 0x02, 0x01 };

    private static final int CONFOUNDER_SIZE = 8;

    /** True for a wrap token, false for a MIC token. */
    private boolean seal = false;

    /** Kind 1: the message; kind 2: the token without its framing. */
    private byte[] data;

    /** The first 8 bytes of a received token. */
    private byte[] header;

    private byte[] payload;

    WrapToken(int kind, InputStream in, MessageProp prop, int replayCount, boolean initiator,
              EncryptionKey key, WrapAlgorithm alg) throws GSSException {
        super(kind, prop, replayCount, initiator, key, alg);
        try {
            if (kind == 2) {
                TokenHeader framing = new TokenHeader(in);
                Oid mech = Krb5MechFactory.getKrb5Oid();
                if (mech != null && !mech.equals(framing.getMechanism())) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "",
                                                    new String[] { framing.getMechanism().toString() });
                }
                data = new byte[framing.getMechTokenLen()];
                if (in.readNBytes(data, 0, data.length) != data.length) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "");
                }
            } else {
                data = in.readAllBytes();
            }
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "",
                                            new String[] { e.toString() });
        }
    }

    /** Creates a wrap token; see Krb5MessageToken.create. */
    static WrapToken create(int kind, byte[] bytes, int start, int len, MessageProp prop,
                            int replayCount, boolean initiator, EncryptionKey key) throws GSSException {
        WrapToken token = (WrapToken) Krb5MessageToken.create(kind, bytes, start, len, prop,
                                                              replayCount, initiator, key);
        token.seal = true;
        return token;
    }

    /** Creates a wrap token read from a stream; see Krb5MessageToken.createFromStream. */
    static WrapToken createFromStream(int kind, InputStream in, MessageProp prop, int replayCount,
                                      boolean initiator, EncryptionKey key) throws GSSException {
        WrapToken token = (WrapToken) Krb5MessageToken.createFromStream(kind, in, prop,
                                                                        replayCount, initiator, key);
        token.seal = true;
        return token;
    }

    /** SGN_CKSUM over the 8 header bytes followed by the body. */
    abstract byte[] checksum(byte[] data, boolean seal) throws Exception;

    /** Encrypts or decrypts the 8 bytes of SND_SEQ. */
    abstract byte[] cryptSeq(byte[] cksum, byte[] seq, boolean encrypt) throws Exception;

    /** Encrypts or decrypts the confounder, data and padding of a wrap token. */
    abstract byte[] cryptData(byte[] body, int seqNumber, boolean encrypt) throws Exception;

    /** The block the padding of a wrap token fills up to. */
    abstract int padBlock();

    /** Whether the sequence number is big-endian (else little-endian). */
    abstract boolean bigEndian();

    /**
     * The wrap token header: TOK_ID 02 01, SGN_ALG, SEAL_ALG (FF FF without
     * confidentiality), filler FF FF.
     */
    protected byte[] buildHeader() throws GSSException {
        byte[] newBytes = super.buildHeader();
        if (seal) {
            System.arraycopy(wrapPrefix, 0, newBytes, 0, 2);
            if (messageProp.getPrivacy()) {
                System.arraycopy(sealAlgorithm.getSealAlgorithmBytes(), 0, newBytes, 4, 2);
            }
        }
        return newBytes;
    }

    byte[] encode() throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TokenHeader(Krb5MechFactory.getKrb5Oid(), finish()).asn1Encode(out);
        return out.toByteArray();
    }

    /**
     * Builds the outgoing token without its framing.
     */
    byte[] finish() throws GSSException {
        if (kind != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "",
                                            new Integer[] { new Integer(kind) });
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeHeader(out);
            byte[] head = out.toByteArray();
            byte[] body = data;
            if (seal) {
                int pad = padBlock() - (CONFOUNDER_SIZE + data.length) % padBlock();
                body = new byte[CONFOUNDER_SIZE + data.length + pad];
                System.arraycopy(Confounder.bytes(CONFOUNDER_SIZE), 0, body, 0, CONFOUNDER_SIZE);
                System.arraycopy(data, 0, body, CONFOUNDER_SIZE, data.length);
                Arrays.fill(body, body.length - pad, body.length, (byte) pad);
            }
            byte[] cksum = checksum(concat(head, body), seal);
            out.write(cryptSeq(cksum, seqBytes(replayCounter, !initiator), true));
            out.write(cksum);
            if (seal) {
                out.write(messageProp.getPrivacy() ? cryptData(body, replayCounter, true) : body);
            }
            return out.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "",
                                            new String[] { e.toString() });
        }
        return null;
    }

    GssToken decode() throws GSSException {
        if (kind != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "",
                                            new Integer[] { new Integer(kind) });
        }
        try {
            byte[] id = seal ? wrapPrefix : tokenPrefix;
            if (data.length < 8 || data[0] != id[0] || data[1] != id[1]) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "");
            }
            // the base parser knows the MIC token id; bytes 4-7 it skips
            byte[] copy = (byte[]) data.clone();
            copy[0] = tokenPrefix[0];
            ParsedHeader parsed = parseHeader(copy);
            if (parsed.sgnAlgId != sealAlgorithm.getSignAlgorithm()) {
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, "",
                                                new Integer[] { new Integer(parsed.sgnAlgId) });
            }
            header = Arrays.copyOf(data, 8);
            checksumBytes = parsed.sgnCksum;
            byte[] seq = cryptSeq(parsed.sgnCksum, parsed.sndSeq, false);
            byte[] expected = seqBytes(0, initiator);
            if (!Arrays.equals(Arrays.copyOfRange(seq, 4, 8), Arrays.copyOfRange(expected, 4, 8))) {
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, "");
            }
            replayCounter = bigEndian()
                ? ((seq[0] & 0xff) << 24) | ((seq[1] & 0xff) << 16) | ((seq[2] & 0xff) << 8) | (seq[3] & 0xff)
                : bytesToInt(seq);
            if (seal) {
                byte[] body = Arrays.copyOfRange(data, 16 + checksumBytes.length, data.length);
                boolean privacy = !(data[4] == -1 && data[5] == -1);
                if (privacy) {
                    if (!Arrays.equals(Arrays.copyOfRange(data, 4, 6), sealAlgorithm.getSealAlgorithmBytes())) {
                        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "");
                    }
                    body = cryptData(body, replayCounter, false);
                }
                encryptedBytes = body;
                messageProp.setPrivacy(privacy);
                verify(body);
                int pad = body.length == 0 ? 0 : body[body.length - 1] & 0xff;
                if (pad < 1 || pad > 8 || body.length < CONFOUNDER_SIZE + pad) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "");
                }
                payload = Arrays.copyOfRange(body, CONFOUNDER_SIZE, body.length - pad);
            }
            kind = 3;
            return this;
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "",
                                            new String[] { e.toString() });
        }
        return null;
    }

    /**
     * Kind 1: takes the message. Kind 3: verifies the MIC over the message.
     */
    void process(byte[] bytes, int start, int len) throws GSSException {
        byte[] msg = Arrays.copyOfRange(bytes, start, start + len);
        if (kind == 3) {
            verify(msg);
        } else {
            data = msg;
        }
    }

    private void verify(byte[] body) throws GSSException {
        byte[] cksum = null;
        try {
            cksum = checksum(concat(header, body), seal);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "",
                                            new String[] { e.toString() });
        }
        if (!MessageDigest.isEqual(cksum, checksumBytes)) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, "");
        }
    }

    private static byte[] concat(byte[] head, byte[] body) {
        byte[] all = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    /** The plain SND_SEQ: the number, then 4 direction bytes (FF from the acceptor). */
    private byte[] seqBytes(int seqNumber, boolean fromAcceptor) {
        byte[] seq = new byte[8];
        byte[] num = intToBytes(seqNumber);
        for (int i = 0; i < 4; i++) {
            seq[i] = bigEndian() ? num[3 - i] : num[i];
            seq[4 + i] = fromAcceptor ? (byte) 0xff : 0;
        }
        return seq;
    }

    /** The message of an unwrapped token. */
    byte[] getPayload() throws GSSException {
        if (kind != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "",
                                            new Integer[] { new Integer(kind) });
        }
        return payload;
    }

    int getSeqNumber() {
        return replayCounter;
    }

    static byte[] xorF0(byte[] key) {
        byte[] k = (byte[]) key.clone();
        for (int i = 0; i < k.length; i++) {
            k[i] ^= (byte) 0xf0;
        }
        return k;
    }
}
