/*
 * Builds a Kerberos ticket-granting-service request from an existing credential and a target
 * server principal, and keeps its ASN.1 encoding as the outgoing message. The main constructor
 * first checks each requested KDC option against the ticket flags of the credential and discards
 * times and tickets that no requested option calls for. It then calls buildTgsRequest, which picks
 * encryption types, encrypts any authorization data, checksums the encoded request body and wraps
 * an AP-REQ carrying that checksum as the single pre-authentication entry. send routes the encoded
 * request to the server's realm, and getReply turns the received bytes into a KrbTgsRep tied to
 * this request.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;
import java.net.UnknownHostException;

public class KrbTgsReq extends KrbKdcRequest {
   private PrincipalName clientName;
   private PrincipalName serverName;
   /**
    * Taken once at construction and reused as the authenticator time inside the AP-REQ.
    */
   private KerberosTime requestTime;
   private TGSReq tgsReq;
   /**
    * Set only when option 28 is requested, to the first element of the additional tickets array.
    */
   private Ticket additionalTicket = null;
   private int timeout = 30000;

   /**
    * Delegates with a fresh KDCOptions and every optional argument null, so the defaults in
    * buildTgsRequest decide the end time and encryption types; the int argument is not read.
    */
   public KrbTgsReq(Credentials credentials, PrincipalName serverName, int unusedValue) throws KrbException, IOException {
      this(new KDCOptions(), credentials, serverName, null, null, null, null, null, null, null, null);
   }

   public KrbTgsReq(KDCOptions options, Credentials credentials, PrincipalName serverName, KerberosTime from, KerberosTime till, KerberosTime renewTill, int[] eTypes, HostAddresses addresses, AuthorizationData authorizationData, Ticket[] additionalTickets, EncryptionKey subKey) throws KrbException, IOException {
      this.clientName = credentials.client;
      this.serverName = serverName;
      this.requestTime = new KerberosTime(true);
      // Each requested option must be backed by the given bit of the credential's flags, or
      // KrbException(101) is thrown. Options 2 and 4 depend on the same bits (1 and 3) as the
      // options just before them.
      if (options.get(KDCOptions.FORWARDABLE) && !credentials.flags.get(1)) {
         throw new KrbException(101);
      } else if (options.get(2) && !credentials.flags.get(1)) {
         throw new KrbException(101);
      } else if (options.get(KDCOptions.PROXIABLE) && !credentials.flags.get(3)) {
         throw new KrbException(101);
      } else if (options.get(4) && !credentials.flags.get(3)) {
         throw new KrbException(101);
      } else if (options.get(5) && !credentials.flags.get(5)) {
         throw new KrbException(101);
      } else if (options.get(8) && !credentials.flags.get(8)) {
         throw new KrbException(101);
      } else {
         // Option 6 needs flag 6; without option 6 any start time is dropped, so a from value is
         // never sent unrequested.
         if (options.get(6)) {
            if (!credentials.flags.get(6)) {
               throw new KrbException(101);
            }
         } else if (from != null) {
            from = null;
         }

         // Likewise, a renew-till time is kept only when option 8 is requested and flag 8 allows
         // it.
         if (options.get(8)) {
            if (!credentials.flags.get(8)) {
               throw new KrbException(101);
            }
         } else if (renewTill != null) {
            renewTill = null;
         }

         // Option 28 needs a non-null array, and only its first element is remembered. An empty
         // array fails with an index exception rather than a KrbException.
         if (options.get(28)) {
            if (additionalTickets == null) {
               throw new KrbException(101);
            }

            this.additionalTicket = additionalTickets[0];
         } else if (additionalTickets != null) {
            additionalTickets = null;
         }

         // The client realm is used for the AP-REQ, while the request body takes the realm of the
         // server name.
         this.tgsReq = this.buildTgsRequest(options, credentials.ticket, credentials.sessionKey, this.requestTime, this.clientName, this.clientName.getRealm(), this.serverName, from, till, renewTill, eTypes, addresses, authorizationData, additionalTickets, subKey);
         this.outgoingBytes = this.tgsReq.asn1Encode();
         if (credentials.flags.get(2)) {
            options.set(2, true);
         }

      }
   }

   public String send() throws IOException, KrbException {
      String realm = null;
      // A null server name passes a null realm on to sendToRealm.
      if (this.serverName != null) {
         realm = this.serverName.getRealmString();
      }

      return this.sendToRealm(realm);
   }

   public KrbTgsRep getReply(Credentials credentials) throws KrbException, IOException {
      // Parses incomingBytes, passing this request along with the caller's credentials.
      return new KrbTgsRep(this.incomingBytes, credentials, this);
   }

   KerberosTime getRequestTime() {
      return this.requestTime;
   }

   TGSReq buildTgsRequest(KDCOptions options, Ticket ticket, EncryptionKey sessionKey, KerberosTime ctime, PrincipalName clientName, Realm realm, PrincipalName serverName, KerberosTime from, KerberosTime till, KerberosTime renewTill, int[] eTypes, HostAddresses addresses, AuthorizationData authorizationData, Ticket[] additionalTickets, EncryptionKey subKey) throws Asn1Exception, IOException, KdcErrException, KrbApErrException, UnknownHostException, KrbCryptoException {
      KerberosTime tillTime;
      // A missing end time becomes a KerberosTime built with no arguments.
      if (till == null) {
         tillTime = new KerberosTime();
      } else {
         tillTime = till;
      }

      int[] requestedETypes;
      // With no explicit list, the configured default is tried first. If the lookup throws or
      // returns null, three DES-family types are used in the order DES3-SHA1, DES-MD5, DES-CRC.
      if (eTypes == null) {
         try {
            requestedETypes = Config.getInstance().defaultEtype(decodeString(""));
         } catch (KrbException e) {
            requestedETypes = null;
         }
         if (requestedETypes == null) {
            requestedETypes = new int[3];
            requestedETypes[0] = EncryptedData.ETYPE_DES3_CBC_SHA1;
            requestedETypes[1] = EncryptedData.ETYPE_DES_CBC_MD5;
            requestedETypes[2] = EncryptedData.ETYPE_DES_CBC_CRC;
         }
      } else {
         requestedETypes = eTypes;
      }

      String eTypeList;
      if (Krb5Debug.on(Krb5Debug.TGS)) {
         Krb5Debug debug = new Krb5Debug(new StringBuffer().append(decodeString("")).append(Thread.currentThread().getName()).append(decodeString("")).toString());
         eTypeList = null;

         // Joins the name of each requested type into one string for the debug line; the first
         // name starts the list.
         for(int index = 0; index < requestedETypes.length; ++index) {
            if (index == 0) {
               eTypeList = EncryptedData.encTypeToString(requestedETypes[index]);
            } else {
               eTypeList = new StringBuffer().append(eTypeList).append(decodeString("")).append(EncryptedData.encTypeToString(requestedETypes[index])).toString();
            }
         }

         debug.out(Krb5Debug.TGS, new StringBuffer().append(decodeString("")).append(eTypeList).toString());
      }

      int eType = sessionKey.getEType();
      boolean desEncType = EncryptedData.isDesEncType(eType);
      EncryptedData encryptedAuthorizationData = null;
      byte[] encoded;
      // Authorization data is encoded and then encrypted under the session key. The third argument
      // is 4 for a DES-family session key and 0 otherwise.
      if (authorizationData != null) {
         encoded = authorizationData.asn1Encode();
         if (desEncType) {
            encryptedAuthorizationData = new EncryptedData(sessionKey, encoded, 4);
         } else {
            encryptedAuthorizationData = new EncryptedData(sessionKey, encoded, 0);
         }
      }

      KDCReqBody body = new KDCReqBody(options, clientName, serverName.getRealm(), serverName, from, tillTime, renewTill, Nonce.value(), requestedETypes, addresses, encryptedAuthorizationData, additionalTickets);
      // These encoded body bytes are what the checksum below covers, so the body must not change
      // after this point.
      encoded = body.asn1Encode(12);
      // The checksum type follows the session key type. A DES3-SHA1 key gives 12, and any non-DES
      // key gives -138. For a DES key the default is kept, unless the default is 12 or -138, in
      // which case it becomes 7.
      int checksumType = Checksum.CKSUMTYPE_DEFAULT;
      if (eType == EncryptedData.ETYPE_DES3_CBC_SHA1) {
         checksumType = 12;
      } else if (desEncType) {
         if (checksumType == 12 || checksumType == -138) {
            checksumType = 7;
         }
      } else {
         checksumType = -138;
      }

      if (Krb5Debug.on(Krb5Debug.TGS)) {
         Krb5Debug debug = new Krb5Debug(new StringBuffer().append(decodeString("")).append(Thread.currentThread().getName()).append(decodeString("")).toString());
         debug.out(Krb5Debug.TGS, new StringBuffer().append(decodeString("")).append(Checksum.checksumTypeToString(checksumType)).append(decodeString("")).append(EncryptedData.encTypeToString(eType)).toString());
      }

      Checksum checksum;
      // Types -138 and 12 are keyed with the session key and an extra argument of 6. Types 3 to 6
      // and 8 are keyed with the session key alone. Type 7, types 1, 2, 9 and 10, and any other
      // type are unkeyed.
      switch(checksumType) {
      case -138:
         checksum = new Checksum(checksumType, encoded, sessionKey, 6);
         break;
      case 1:
      case 2:
      case 9:
      case 10:
      default:
         checksum = new Checksum(checksumType, encoded);
         break;
      case 3:
      case 4:
      case 5:
      case 6:
         checksum = new Checksum(checksumType, encoded, sessionKey);
         break;
      case 7:
         checksum = new Checksum(checksumType, encoded);
         break;
      case 8:
         checksum = new Checksum(checksumType, encoded, sessionKey);
         break;
      case 12:
         checksum = new Checksum(checksumType, encoded, sessionKey, 6);
      }

      // The AP-REQ authenticates with the TGT and its session key, carries the body checksum and
      // the request time, and includes the optional subkey.
      KrbApReq apReq = new KrbApReq(new APOptions(), ticket, sessionKey, realm, clientName, checksum, ctime, subKey, null, null, desEncType ? 7 : 7);
      byte[] message = apReq.getMessage();
      PAData[] paData = new PAData[1];
      // The AP-REQ message becomes the only pre-authentication entry, with type 1.
      paData[0] = new PAData(1, message);
      return new TGSReq(paData, body);
   }

   TGSReq getTgsReq() {
      return this.tgsReq;
   }

   Ticket getAdditionalTicket() {
      return this.additionalTicket;
   }

   /**
    * Holds the encoding taken at the end of construction.
    */
   public byte[] getOutgoingMessage() {
      return this.outgoingBytes;
   }

   // Reverses the rotating XOR mask applied to embedded string constants.
   private static String decodeString(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      // done starts at 1 unless the input has exactly one character. The outer loop returns once
      // index reaches length. Each inner pass changes exactly one character, advances index and
      // breaks back out.
      int done = length == 1 ? 0 : 1;

      while(true) {
         if (done != 0) {
            if (index >= length) {
               return new String(chars);
            }

            done = 0;
            continue;
         }

         char[] target = chars;
         int position = index;

         while(true) {
            char current = target[position];
            int mask;
            // The mask is chosen by index mod 5, so the same five masks repeat every five
            // characters.
            switch(index % 5) {
            case 0:
               mask = 14;
               break;
            case 1:
               mask = 35;
               break;
            case 2:
               mask = 115;
               break;
            case 3:
               mask = 19;
               break;
            default:
               mask = 88;
            }

            target[position] = (char)(current ^ mask);
            ++index;
            if (length != 0) {
               done = 1;
               break;
            }

            target = chars;
            position = length;
         }
      }
   }
}
