package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * Encapsulates the Kerberos mechanism-specific token formats.
 */
class KerberosToken extends GssToken
{

  /* PUBLIC */

  /**
   * The length of the channel binding field in the checksum data.
   */
  public static final int channelBindingLength = 0x0010;

  /**
   * The AP-REQ id.
   */
  public static final byte[] apReqId = {
    0x01, 0x00
  };

  /**
   * The AP-REP id.
   */
  public static final byte[] apRepId = {
    0x02, 0x00
  };

  /**
   * The KRB-ERROR id.
   */
  public static final byte[] krbErrorId = {
    0x03, 0x00
  };

  /**
   * The length of an AP-REQ/AP-REP/KRB-ERROR id.
   */
  public static final int idLength = 2;

  /**
   * The length of the checksum data without the optional delegation fields.
   */
  public static final int headerLength = 24;

  /* PACKAGE */

  static final byte zero = 0x00;

  /**
   * The payload is not KRB-AP-REQ, KRB-AP-REP, or KRB-ERROR.
   */
  static final int kindNone = 0;

  /**
   * The payload is KRB-AP-REQ
   */
  static final int kindApReq = 1;

  /**
   * The payload is KRB-AP-REP
   */
  static final int kindApRep = 2;

  /**
   * The payload is KRB-ERROR
   */
  static final int kindKrbError = 3;

  /**
   * The checksum type (0x8003).
   */
  public static final int checksumType = 0x8003;

  private APRep apRep = null;

  private APReq apReq = null;

  private KRBError krbError = null;

  private byte[] rawToken = null;

  private int rawOffset = 0;

  private int rawLength = 0;

  private int tokenKind = kindNone;

  // unused
  private byte[] spareBuffer = null;

  private APOptions apOptions = null;

  private int seqNumber = 0;

  private ChannelBinding2 channelBinding = null;

  private byte[] channelBindingBytes = null;

  private int flags = 0;

  private KRBCred krbCred = null;

  private Authenticator authenticator = null;

  private Credentials credentials = null;

  private byte[] tokenBytes = null;

  private EncryptionKey sessionKey = null;

  private int version;

  /**
   * Constructs a KerberosToken object according to the given parameters.
   *
   * @param version the mechanism version (1, 2 or 3).
   * @param apOptions the AP options
   * @param credentials the credentials to be used to populate the AP-REQ
   * @param seqNumber sequence number of the Authenticator
   * @param channelBinding optional channel binding information
   * @param flags the context flags
   * @param krbCred optional KRB-CRED
   * @param sessionKey the subkey of the Authenticator
   */
  KerberosToken(int version, APOptions apOptions, Credentials credentials,
               int seqNumber, ChannelBinding2 channelBinding,
               int flags, KRBCred krbCred, EncryptionKey sessionKey)
               throws GSSException
  {

    if (version == 1 ||
        version == 2 ||
        version == 3)
      this.version = version;
    else
      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(version) });

    tokenKind = kindApReq;
    this.apOptions = apOptions;
    this.credentials = credentials;
    this.seqNumber = seqNumber;
    this.channelBinding = channelBinding;
    this.flags = flags;
    this.krbCred = krbCred;
    this.sessionKey = sessionKey;
  }

  /**
   * Constructs a KerberosToken object from a KRB-AP-REQ.
   *
   * @param version the mechanism version (1, 2 or 3).
   * @param apReq the KRB-AP-REQ
   */
  KerberosToken(int version, APReq apReq) throws GSSException
  {

    if (version == 1 ||
        version == 2 ||
        version == 3)
      this.version = version;
    else
      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(version) });

    this.apReq = apReq;
    tokenKind = kindApReq;
  }

  /**
   * Constructs a KerberosToken object from a KRB-AP-REP.
   *
   * @param version the mechanism version (1, 2 or 3).
   * @param apRep the KRB-AP-REP
   */
  KerberosToken(int version, APRep apRep) throws GSSException
  {

    if (version == 1 ||
        version == 2 ||
        version == 3)
      this.version = version;
    else
      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(version) });

    this.apRep = apRep;
    tokenKind = kindApRep;
  }

  /**
   * Constructs a KerberosToken object from a KRB-ERROR.
   *
   * @param version the mechanism version (1, 2 or 3).
   * @param krbError the KRB-ERROR
   */
  KerberosToken(int version, KRBError krbError) throws GSSException
  {

    if (version == 1 ||
        version == 2 ||
        version == 3)
      this.version = version;
    else
      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(version) });

    this.krbError = krbError;
    tokenKind = kindKrbError;
  }

  /**
   * Constructs a KerberosToken object from a binary token.
   *
   * @param version the mechanism version (1, 2 or 3).
   * @param token the binary token
   * @param offset the offset into the binary token where this KerberosToken
   *        starts
   * @param len the length of this KerberosToken
   */
  KerberosToken(int version, byte[] token, int offset, int len)
      throws GSSException
  {
    if (version == 1 ||
        version == 2 ||
        version == 3)
      this.version = version;
    else
      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(version) });

    rawToken = token;
    rawOffset = offset;
    rawLength = len;

    tokenBytes = new byte[len];
    System.arraycopy(rawToken, offset, tokenBytes, 0, len);
  }

  /**
   * Encodes this KerberosToken object into a binary token.
   *
   * The returned binary token will have the following structure:
   * <p>
   * <dl><dd><code>
   * KRB_AP_REQ, KRB_AP_REP, or KRB_ERROR [2 bytes]<br>
   * krb5_msg
   * </code>
   * </dl>
   *
   * @return the binary token
   */
  byte[] encode() throws GSSException
  {

    if (version != 1)
      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(version) });

    try {

      byte[] apId = null;

      // Encoded AP-REQ/AP-REP/KRB-ERROR (krb5_msg) in ASN.1
      byte[] krb5_msg = null;

      if (tokenKind == kindApReq) {
        apId = apReqId;

        if (apReq != null) {

          krb5_msg = apReq.asn1Encode();

        } else {

          byte[] chkData = buildChecksumData();
          KerberosTime nctime = new KerberosTime(true);
          authenticator = new Authenticator(credentials.getClient().getRealm(),
                                            credentials.getClient(),
                                            new Checksum(chkData, checksumType),
                                            nctime.getMicroSeconds(),
                                            nctime, sessionKey,
                                            new Integer(seqNumber), null);

          // Encrypt Authenticator
          EncryptedData encAuthor = null;
          EncryptionKey key = credentials.getSessionKey();

          // Both branches use key usage 11
          if (EncryptedData.isDesEncType(key.getEType()))
            encAuthor = new EncryptedData(key, authenticator.asn1Encode(),
                11);
          else
            encAuthor = new EncryptedData(key, authenticator.asn1Encode(),
                11);

          // Instantiate an AP-REQ
          apReq = new APReq(apOptions, credentials.getTicket(), encAuthor);

          krb5_msg = apReq.asn1Encode();

        }

      } else if (tokenKind == kindApRep && apRep != null) {

        apId = apRepId;
        krb5_msg = apRep.asn1Encode();

      } else if (tokenKind == kindKrbError && krbError != null) {

        apId = krbErrorId;
        krb5_msg = krbError.asn1Encode();

      } else {

        I18NException.throwGSSException(GSSException.FAILURE, 0,
                                        unscramble(""),
                                        new Integer[] { new Integer(tokenKind) });

      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();

      // KRB_AP_REQ/KRB_AP_REP/KRB_ERROR
      out.write(apId, 0, idLength);

      // krb5_msg in ASN.1
      out.write(krb5_msg, 0, krb5_msg.length);

      return out.toByteArray();

    } catch (GSSException ge) {

      throw ge;

    } catch (KrbException ke) {

      I18NException.throwGSSException(GSSException.FAILURE,
                                      ke.returnCode(),
                                      unscramble(""),
                                      new String[] { ke.toString() });

    } catch (Exception e) {

      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""),
                                      new String[] { e.toString() });

    }

    return null; // should not reach here

  }

  /**
   * Decodes this KerberosToken object into a GssToken object.
   *
   * The following KRB-XXX identifiers will be recognised:
   * <ul>
   * <li> KRB_AP_REQ
   * <li> KRB_AP_REP
   * <li> KRB_ERROR
   * </ul>
   *
   * @return a GssToken object - KRB-AP-REQ, KRB-AP-REP, or KRB-ERROR
   */
  GssToken decode() throws GSSException
  {

    if (version != 2)
      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(version) });

    try {

      byte[] apId = new byte[idLength];
      System.arraycopy(tokenBytes, 0, apId, 0, idLength);

      // krb5_msg in ASN.1
      byte[] krb5_msg = new byte[tokenBytes.length - idLength];
      System.arraycopy(tokenBytes, idLength, krb5_msg, 0, krb5_msg.length);

      if (Arrays.equals(apId, apReqId))
        return new KerberosToken(3,
                                 new APReq(krb5_msg));

      else if (Arrays.equals(apId, apRepId))
        return new KerberosToken(3,
                                 new APRep(krb5_msg));

      else if (Arrays.equals(apId, krbErrorId))
        return new KerberosToken(3,
                                 new KRBError(krb5_msg));

      else
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                        unscramble(""),
                                        new String[] {
                                          (Byte.toString(apId[0]) +
                                           Byte.toString(apId[1]))
                                        });

    } catch (GSSException ge) {

      throw ge;

    } catch (KrbException ke) {

      I18NException.throwGSSException(GSSException.FAILURE,
                                      ke.returnCode(),
                                      unscramble(""),
                                      new String[] { ke.toString() });

    } catch (Exception e) {

      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""),
                                      new String[] { e.toString() });

    }

    return null; // should not reach here

  }

  /**
   * Returns the kind, which is KRB-AP-REP, KRB-AP-REQ, or KRB-ERROR,
   * of this KerberosToken object.
   *
   * @return the kind
   */
  int getTokenKind()
  {

    return tokenKind;

  }

  /**
   * Returns the KRB-AP-REP of this KerberosToken object.
   *
   * @return the KRB-AP-REP
   */
  APRep getApRep() throws GSSException
  {
    if (tokenKind == kindApRep)
      return apRep;
    else
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                    unscramble(""),
                                    new Integer[] { new Integer(tokenKind) });
    return null;
  }

  /**
   * Returns the KRB-AP-REQ of this KerberosToken object.
   *
   * @return the KRB-AP-REQ
   */
  APReq getApReq() throws GSSException
  {
    if (tokenKind == kindApReq)
      return apReq;
    else
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(tokenKind) });

    return null;
  }

  /**
   * Returns the KRB-ERROR of this KerberosToken object.
   *
   * @return the KRB-ERROR
   */
  KRBError getKrbError() throws GSSException
  {
    if (tokenKind == kindKrbError)
      return krbError;
    else
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(tokenKind) });

    return null;
  }

  /**
   * Not supported; always throws a GSSException.
   */
  byte[] getUnsupported() throws GSSException
  {
    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                    unscramble(""),
                                    new String [] {
                                      (unscramble("")) });
    return null;
  }

  /**
   * Builds the content of the checksum: the length of the channel binding
   * field, the channel binding bytes, the flags and, if a KRB-CRED is
   * present, the delegation option, its length and the KRB-CRED itself.
   *
   * @return the checksum data
   */
  private byte[] buildChecksumData() throws GSSException
  {
    try {

      ByteArrayOutputStream out = new ByteArrayOutputStream();

      // Length of the channel binding field
      byte[] lengthBytes = intToBytes(channelBindingLength);
      out.write(lengthBytes, 0, lengthBytes.length);

      // Channel binding bytes
      byte[] cb;
      if (channelBinding == null) {
        cb = ChannelBinding2.getDefaultEncoded();
      } else {
        channelBinding.prepare();
        cb = channelBinding.getEncoded();
      }
      out.write(cb, 0, cb.length);

      // Flags
      byte[] n = intToBytes(flags);
      out.write(n, 0, n.length);

      // Delegation option, KRB-CRED length and KRB-CRED
      if (krbCred != null) {
        byte[] deleg = intToFixedBytes(1, 2);
        out.write(deleg, 0, deleg.length);

        byte[] krbCredBuf = krbCred.asn1Encode();
        byte[] krbCredLenBuf = intToFixedBytes(krbCredBuf.length, 2);
        out.write(krbCredLenBuf, 0, 2);

        out.write(krbCredBuf, 0, krbCredBuf.length);
      }

      return out.toByteArray();

    } catch (GSSException ge) {

      throw ge;

    } catch (KrbException ke) {

      I18NException.throwGSSException(GSSException.FAILURE,
                                      ke.returnCode(),
                                      unscramble(""),
                                      new String[] { ke.toString() });

    } catch (Exception e) {

      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""),
                                      new String[] { e.toString() });

    }

    return null; // should not reach here

  }

  /**
   * Parses the checksum data built by buildChecksumData(), storing the
   * channel binding bytes, the flags and the optional KRB-CRED.
   *
   * @param in the checksum data
   */
  void parse(byte[] in) throws GSSException
  {
    // Requirement: the in length has to be at least 24
    if (in.length < headerLength)
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                      unscramble(""),
                                      new Integer[] {
                                        new Integer(in.length),
                                        new Integer(headerLength)
                                      });

    try {

      int pos = 0;
      byte[] temp = null;

      // Verify the length of the channel binding field
      int value = bytesToInt(in);
      if (value != channelBindingLength)
        throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                          unscramble("") + value +
                          unscramble("") + channelBindingLength);
      pos += 4;

      // Store the channel binding bytes
      channelBindingBytes = new byte[channelBindingLength];
      System.arraycopy(in, pos, channelBindingBytes, 0, channelBindingBytes.length);
      pos += channelBindingBytes.length;

      // Store the flags
      temp = new byte[4];
      System.arraycopy(in, pos, temp, 0, temp.length);
      flags = bytesToInt(temp);
      pos += temp.length;

      // No delegation fields present
      if (in.length == headerLength)
        return;

      // The delegation option and the KRB-CRED length need 4 more bytes
      if (in.length < headerLength + 4)
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                        unscramble(""),
                                        new Integer[] {
                                          new Integer(in.length),
                                          new Integer(headerLength + 4)
                                        });

      // Skip the delegation option (2 bytes)
      pos += 2;

      // Read the KRB-CRED length (2 bytes)
      int delegLen = 0;
      temp = new byte[2];
      System.arraycopy(in, pos, temp, 0, temp.length);
      delegLen = fixedBytesToInt(temp, 2);
      pos += temp.length;

      if (delegLen != in.length - headerLength - 4)
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                        unscramble(""),
                                        new Integer[] {
                                          new Integer(delegLen),
                                          new Integer(in.length - headerLength
                                                      - 4)
                                        });

      // Store the KRB-CRED
      temp = new byte[delegLen];
      System.arraycopy(in, pos, temp, 0, temp.length);
      krbCred = new KRBCred(temp);

    } catch (GSSException ge) {

      throw ge;

    } catch (KrbException ke) {

      I18NException.throwGSSException(GSSException.FAILURE,
                                      ke.returnCode(),
                                      unscramble(""),
                                      new String[] { ke.toString() });

    } catch (Exception e) {

      I18NException.throwGSSException(GSSException.FAILURE, 0,
                                      unscramble(""),
                                      new String[] { e.toString() });

    }

  }

  /**
   * Returns the authenticator.
   *
   * @return the authenticator.
   */
  Authenticator getAuthenticator() throws GSSException
  {
    if (tokenKind != kindApReq)
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                      unscramble(""),
                                      new Integer[] { new Integer(tokenKind) });
    return authenticator;
  }

  /**
   * Gets the context flags.
   *
   * @return the context flags
   */
  int getFlags() throws GSSException
  {

    /*
     * Call only if version 3
     */
    if (tokenKind != kindApReq
        || version != 3) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                      unscramble(""),
                                      new Integer[] {
                                        new Integer(tokenKind),
                                        new Integer(version)
                                      });
    }
    return flags;
  }

  /**
   * Returns the optional KRB-CRED.
   *
   * @return the optional KRB-CRED
   */
  KRBCred getKrbCred() throws GSSException
  {

    /*
     * Call only if version 3
     */
    if (tokenKind != kindApReq
        || version != 3) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                      unscramble(""),
                                      new Integer[] {
                                        new Integer(tokenKind),
                                        new Integer(version)
                                      });
    }
    return krbCred;
  }

  /**
   * Returns the channel binding bytes.
   *
   * @return the channel binding bytes.
   */
  byte[] getChannelBindingBytes() throws GSSException
  {
    if (tokenKind != kindApReq
        || version != 3) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                      unscramble(""),
                                      new Integer[] {
                                        new Integer(tokenKind),
                                        new Integer(version)
                                      });
    }
    return channelBindingBytes;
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
        mask = 89;
        break;
      case 1:
        mask = 94;
        break;
      case 2:
        mask = 125;
        break;
      case 3:
        mask = 96;
        break;
      default:
        mask = 110;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
      i++;
    }
    return new String(chars);
  }

}
