package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Encapsulates the Kerberos 5 message token.
 */
abstract class Krb5MessageToken extends GssToken
{

  // Token id (2 bytes)
  protected static final byte[] tokenPrefix = { 0x01, 0x01 };

  // Filler following the sign algorithm id
  protected static final byte[] tokenSuffix = { -1, -1, -1, -1 };

  protected int replayCounter;

  protected WrapAlgorithm sealAlgorithm;

  protected MessageProp messageProp;

  protected EncryptionKey encKey;

  protected boolean initiator = true;

  protected byte[] checksumBytes = null;

  protected byte[] encryptedBytes = null;
  protected int kind;

  private static Debug debug = new Debug();

  /**
   * Factory method for creating the correct kind of message token for
   * the given arguments.
   *
   * Note: The caller is responsible for catching all runtime exceptions.
   */
  static Krb5MessageToken create(int kind,
                                 byte[] bytes,
                                 int start,
                                 int len,
                                 MessageProp prop,
                                 int replayCount,
                                 boolean initiator,
                                 EncryptionKey key) throws GSSException
  {

    WrapAlgorithm alg = selectAlgorithmForProp(prop, key);
    switch (alg.getSignAlgorithm()) {
    case 2: // DES
    case 5: // DES3
      return new DesWrapToken(kind, bytes, start, len, prop, replayCount,
                              initiator,
                              key, alg);

    case 4: // RC4
      return new Rc4WrapToken(kind, bytes, start, len, prop, replayCount,
                              initiator,
                              key, alg);
    default:
      I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(alg.getSignAlgorithm()) });
    }

    // this is unreachable, as I18NException.throwGSSException
    // is bound to throw an exception
    return null;
  }

  /**
   * Factory method for creating the correct kind of message token for
   * the given arguments.
   *
   * Note: The caller is responsible for catching all runtime exceptions.
   *
   * @param key The key to use for encryption.
   */
  static Krb5MessageToken createFromStream(int kind,
                                           InputStream in,
                                           MessageProp prop,
                                           int replayCount,
                                           boolean initiator,
                                           EncryptionKey key)
                                           throws GSSException
  {

    WrapAlgorithm alg = selectAlgorithmForProp(prop, key);
    switch (alg.getSignAlgorithm()) {
    case 2: // DES
    case 5: // DES3
      return new DesStreamWrapToken(kind, in, prop, replayCount, initiator, key, alg);

    case 4: // RC4
      return new Rc4StreamWrapToken(kind, in, prop, replayCount, initiator, key, alg);
    default:
      I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(alg.getSignAlgorithm()) });
    }

    return null;

  }

  /**
   * Selects the correct <i>seal algorithm</i> for the given arguments.
   * If the QOP is zero, the algorithm is chosen from the encryption type
   * of the key; otherwise the QOP selects it.
   *
   * @param qop The QOP value; zero to choose by the key.
   * @param key The encryption key.
   */
  static WrapAlgorithm selectAlgorithm(int qop, EncryptionKey key)
      throws GSSException
  {

    WrapAlgorithm alg = null;

    if (qop == 0) { // if no qop, the decision is based on the encryption algorithm

      if (key == null) //require the encryption algorithm
        I18NException.throwGSSException(GSSException.FAILURE, 0,
                                        unscramble(""));

      int type = key.getEType();

      if (type == 16) // DES3
        alg = new WrapAlgorithm(5, 8);
      else if (EncryptedData.isRc4HMacEncType(type)) // RC4 HMAC
        alg = new WrapAlgorithm(4, 7);
      else // DES
        alg = new WrapAlgorithm(2, 6);

      debug.out(Debug.OPTS_CAT_MARSHAL, unscramble("") +
                   alg +
                   unscramble("") +
                   type);

    } else {

      // Map the QOP to its seal algorithm
      int seal_alg = 0;
      if (qop == 5) { //DES3
        seal_alg = 8;
      } else if (qop == 4) { // RC4 HMAC
        seal_alg = 7;
      } else if (qop == 2) { // DES
        seal_alg = 6;
      } else{
        I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                        unscramble(""),
                                        new Integer[] { new Integer(qop) });
      }

      alg = new WrapAlgorithm(qop, seal_alg);
      debug.out(Debug.OPTS_CAT_MARSHAL, unscramble("") + alg);
    }

    return alg;
  }

  private static WrapAlgorithm selectAlgorithmForProp(MessageProp prop,
                                                      EncryptionKey key)
                                                      throws GSSException
  {
    if (prop == null)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                      unscramble(""));
    return selectAlgorithm(prop.getQOP(), key);
  }

  /**
   * Protected base constructor.
   */
  protected Krb5MessageToken(int kind,
                             MessageProp prop,
                             int replayCount,
                             boolean initiator,
                             EncryptionKey key,
                             WrapAlgorithm alg) throws GSSException
  {
    if (kind == 1
        || kind == 2
        || kind == 3)
      this.kind = kind;
    else
      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                     unscramble(""),
                                     new Integer[] { new Integer(kind) });
    if (key == null)
      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""));

    if (prop == null)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                      unscramble(""));

    if (alg == null)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                      unscramble(""));

    messageProp = prop;
    sealAlgorithm = alg;
    replayCounter = replayCount;
    this.initiator = initiator;
    encKey = key;
  }

  /**
   * Constructor used on the application's unwrap() request.
   */
  protected Krb5MessageToken(int kind,
                             MessageProp prop,
                             int replayCount,
                             boolean initiator,
                             EncryptionKey key,
                             byte[] checksumBytes,
                             byte[] encryptedBytes,
                             WrapAlgorithm alg) throws GSSException
  {

    this(kind, prop, replayCount, initiator, key, alg);

    this.checksumBytes = checksumBytes;
    this.encryptedBytes = encryptedBytes;
  }

  /**
   * Must be fed an InputStream or a byte[] in subclass.
   */
  abstract void process(byte[] bytes, int start, int len) throws GSSException;

  abstract byte[] finish() throws GSSException;

  /**
   * Base header includes Token id, seal algorithm and Filler.
   * bytes 0-1: token id (0x0101)
   * bytes 2-3: sign algorithm id
   * bytes 4-7: Filler: 0xFF
   */
  protected byte[] buildHeader() throws GSSException
  {

    byte[] sealAlg = sealAlgorithm.getSignAlgorithmBytes();

    byte[] newBytes = new byte[tokenPrefix.length +
                               sealAlg.length +
                               tokenSuffix.length];
    System.arraycopy(tokenPrefix, 0, newBytes, 0, tokenPrefix.length);
    System.arraycopy(sealAlg, 0, newBytes, tokenPrefix.length, sealAlg.length);
    System.arraycopy(tokenSuffix, 0, newBytes,
                     tokenPrefix.length + sealAlg.length,
                     tokenSuffix.length);

    return newBytes;
  }

  /**
   * Writes the header's byte[] to the argument stream.
   */
  protected void writeHeader(ByteArrayOutputStream out) throws GSSException
  {
    if (out == null)
      I18NException.throwIllegalArgumentException(unscramble(""));

    byte[] header = buildHeader();
    out.write(header, 0, header.length);
  }

  /**
   * Parses the header's byte[] to return sign algorithm, sequence number
   * and checksum.
   *
   * bytes 0-1: token id (0x0101)
   * bytes 2-3: sign algorithm id
   * bytes 4-7: Filler: 0xFF
   * bytes 8-15: sequence number
   * bytes 16-: checksum (20 bytes for sign algorithm 5, otherwise 8 bytes)
   */
  protected ParsedHeader parseHeader(byte[] bytes) throws Exception
  {

    // header length is 8 bytes
    byte[] header = new byte[8];
    System.arraycopy(bytes, 0, header, 0, 8);

    // Start decoding the header

    int byteCount = 0;

    // process bytes 0-1
    byte[] tokenId = new byte[tokenPrefix.length];
    System.arraycopy(bytes, byteCount, tokenId, 0, tokenPrefix.length);
    if (!Arrays.equals(tokenId, tokenPrefix))
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                      unscramble(""));
    byteCount += tokenPrefix.length;

    // process bytes 2-3: sign algorithm id
    byte[] sgn_alg = new byte[2];
    System.arraycopy(bytes, byteCount, sgn_alg, 0, sgn_alg.length);
    byteCount += sgn_alg.length;
    int sgnAlgId = WrapAlgorithm.parseSignAlgorithm(sgn_alg);

    // bytes 4-7: Filler: 0xFF
    byteCount += tokenSuffix.length;

    // bytes 8-15: sequence number
    byte[] SND_SEQ = new byte[8];
    System.arraycopy(bytes, byteCount, SND_SEQ, 0, SND_SEQ.length);
    byteCount += 8;

    // Checksum length depends on the sign algorithm
    int cksumLen = 0;
    if (sgnAlgId == 5)
      cksumLen = 20;
    else
      cksumLen = 8;

    // Validate checksum length
    if (byteCount + cksumLen > bytes.length)
      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                    unscramble(""));

    // Retrieve the checksum
    byte[] sgnCksum = new byte[cksumLen];
    System.arraycopy(bytes, byteCount, sgnCksum, 0, cksumLen);
    byteCount += cksumLen;

    return new ParsedHeader(sgnAlgId, header, SND_SEQ, sgnCksum);
  }

  byte[] getChecksumBytes() throws GSSException
  {
    if (kind == 3)
      return checksumBytes;
    else
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(kind) });
    return null;
  }

  int getReplayCounter()
  {
    return replayCounter;
  }

  MessageProp getMessageProp()
  {
    return messageProp;
  }

  byte[] getEncryptedBytes() throws GSSException
  {
    if (kind == 3)
      return encryptedBytes;
    else
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(kind) });
    return null;
  }

  int getAlgorithmId() throws GSSException
  {
    if (kind == 3)
      return sealAlgorithm.getSignAlgorithm();
    else
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(kind) });
    return -1;
  }

  /**
   * Decodes an obfuscated string literal.
   */
  private static String unscramble(String s)
  {
    char[] chars = s.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 13;
        break;
      case 1:
        mask = 17;
        break;
      case 2:
        mask = 91;
        break;
      case 3:
        mask = 2;
        break;
      default:
        mask = 21;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
      i++;
    }
    return new String(chars);
  }

}
