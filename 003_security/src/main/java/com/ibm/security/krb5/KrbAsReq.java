package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;
import java.net.UnknownHostException;

public class KrbAsReq extends KrbReq {

   private static KDCOptions defaultOptions;
   private static int[] defaultEtypes;
   private PrincipalName clientName;
   private ASReq asReq;

   /**
    * Constructs an AS-REQ message using default KDC options and
    * without a client key.
    *
    * @param client the client principal name.
    * @exception KrbException if there is an error in the request data.
    * @exception IOException if an I/O error occurs.
    */
   public KrbAsReq(PrincipalName client)
      throws KrbException, IOException {

      this((EncryptionKey) null, defaultOptions, client, null, null, null, null, null,
           null, null);
   }

   /**
    * Constructs an AS-REQ message using default KDC options and
    * the encryption key provided.
    *
    * @param client the client principal name.
    * @param key an encryption key for the client principal.
    * @exception KrbException if there is an error in the request data.
    * @exception IOException if an I/O error occurs.
    */
   public KrbAsReq(PrincipalName client, EncryptionKey key)
      throws KrbException, IOException {

      this(key, defaultOptions, client, null, null, null, null, null,
           null, null);
   }

   /**
    * Constructs an AS-REQ message using default KDC options and
    * with the password provided by the user. The input password
    * is converted to an encryption key.
    *
    * @param client the client principal name.
    * @param password buffer containing the password for the client
    *        principal.
    * @exception KrbException if there is an error in the request data.
    * @exception IOException if an I/O error occurs.
    */
   public KrbAsReq(PrincipalName client, StringBuffer password)
      throws KrbException, IOException {

      this(password, defaultOptions, client, null, null, null, null, null,
           null, null);
   }

   /**
    * Constructs an AS-REQ message using the password provided by the
    * user. The input password is converted to an encryption key, which
    * is destroyed once the request has been built.
    *
    * @param password buffer containing the password for the client
    *        principal.
    * @param client the client principal name.
    * @param service the service principal name.
    * @exception KrbException if there is an error in the request data.
    * @exception IOException if an I/O error occurs.
    */
   public KrbAsReq(StringBuffer password, KDCOptions options, PrincipalName client,
                   PrincipalName service, KerberosTime from, KerberosTime till,
                   KerberosTime rtime, int[] eTypes, HostAddresses addresses,
                   Ticket[] additionalTkts) throws KrbException, IOException {

      EncryptionKey key = null;

      if (password != null) {
         key = new EncryptionKey(new String(password), client.getSalt());
      }
      if (Krb5Debug.on(Krb5Debug.AS)) {
         new Krb5Debug(new StringBuffer().append(unscramble("")).append(Thread.currentThread().getName()).append(unscramble("")).toString()).out(Krb5Debug.AS, new StringBuffer().append(unscramble("")).append(client.getSalt()).toString());
      }

      try {
         sendRequest(key, options, client, service, from, till, rtime,
                     eTypes, addresses, additionalTkts);
      } finally {
         if (key != null) {
            key.destroy();
         }
      }
   }

   /**
    * Constructs an AS-REQ message using the encryption key provided.
    *
    * @param key an encryption key for client principal.
    * @param client the client principal name.
    * @param service the service principal name.
    * @exception KrbException if there is an error in the request data.
    * @exception IOException if an I/O error occurs.
    */
    public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName client,
                   PrincipalName service, KerberosTime from, KerberosTime till,
                   KerberosTime rtime, int[] eTypes, HostAddresses addresses,
                   Ticket[] additionalTkts)
      throws KrbException, IOException {

      sendRequest(key, options, client, service, from, till, rtime, eTypes,
                  addresses, additionalTkts);
   }

   /**
    * Constructs an AS-REQ message without pre-authentication data.
    */
   KrbAsReq(KDCOptions options, PrincipalName client, PrincipalName service,
            KerberosTime from, KerberosTime till, KerberosTime rtime,
            int[] eTypes, HostAddresses addresses, Ticket[] additionalTkts)
        throws KrbException, IOException
   {
      sendRequest(null, options, client, service, from, till, rtime, eTypes,
                  addresses, additionalTkts);
   }

   private void sendRequest(EncryptionKey key, KDCOptions options,
                            PrincipalName client,
                            PrincipalName service,
                            KerberosTime from,
                            KerberosTime till,
                            KerberosTime rtime,
                            int[] eTypes,
                            HostAddresses addresses,
                            Ticket[] additionalTkts)
      throws KrbException, IOException {

      // these options are not allowed in an AS request
      if (options.get(2) ||
          options.get(4) ||
          options.get(28) ||
          options.get(30) ||
          options.get(31)) {
         throw new KrbException(101);
      }
      // drop times whose options are not set
      if (!options.get(6))
         if (from != null) {
            from = null;
         }
      if (!options.get(8)) {
         if (rtime != null) {
            rtime = null;
         }
      }

      clientName = client;

      PAData[] pas = null;
      EncryptedData ed = null;

      // for encrypted timestamp
      byte[] data = (new PAEncTSEnc()).asn1Encode();

      // Create timestamp
      if (key != null) {
         if (EncryptedData.isDesEncType(key.getEType())) {
            ed = new EncryptedData(key, data, 1);
         } else {
            ed = new EncryptedData(key, data, 1);
         }
         pas = new PAData[1];
         pas[0] = new PAData(2, ed.asn1Encode());
      }

      if (Krb5Debug.on(Krb5Debug.AS)) {
         new Krb5Debug(new StringBuffer().append(unscramble("")).append(Thread.currentThread().getName()).append(unscramble("")).toString()).out(Krb5Debug.AS, unscramble(""));
      }

      asReq = buildAsReq(pas, options, client, client.getRealm(),
                         service, from, till, rtime,
                         eTypes, addresses, additionalTkts);
      encodedRequest = asReq.asn1Encode();

   }

   /**
    * Gets the KrbAsRep from the KDC reply, trying a key derived from the
    * password for each of the default encryption types.
    *
    * @param password buffer containing the password of the client
    *        principal.
    * @exception KrbException if there is an error in the reply data.
    * @exception IOException if an I/O error occurs.
    */
   public KrbAsRep getReply(StringBuffer password) throws KrbException, IOException {

      if (password == null) {
         I18NException.throwIllegalArgumentException(unscramble(""));
      }

      KrbAsRep rep = null;
      EncryptionKey ckey = null;
      KrbException lastExc = null;

      int[] eTypes = getDefaultEtypes();
      for (int i = 0; i < eTypes.length; i++)
         try {
            ckey = new EncryptionKey(new String(password), clientName.getSalt(),
                                     eTypes[i]);
            rep = getReply(ckey);
            break;  // stop at the first key that decrypts the reply
         } catch (KrbException kdce) {
            lastExc = kdce;
         } finally {
            if (ckey != null) {
               ckey.destroy();
            }
         }

      if (rep != null) {
         return rep;
      } else if (lastExc != null) {
         throw lastExc;
      } else {
         return null;
      }
   }

   /**
    * Sends the request to the KDC of the client's realm.
    *
    * @exception KrbException if there is an error in the request data.
    * @exception IOException if there is a network error.
    */
    public String send()
       throws IOException, KrbException {

       String realm = null;
       if (clientName != null)
          realm = clientName.getRealmString();
       return sendToRealm(realm);
    }

   /**
    * Reads the KDC response from the last AS request issued.
    * The response is returned after decrypting using the input key.
    *
    * @param key the encryption key for the client principal.
    * @exception KrbException if there is an error in the reply data.
    * @exception IOException if an I/O error occurs.
    */
   public KrbAsRep getReply(EncryptionKey key)
   throws KrbException, IOException {
      return (new KrbAsRep(this.replyBytes, key, this));
   }

   ASReq buildAsReq(PAData[] pas,
                    KDCOptions options,
                    PrincipalName cname,
                    Realm crealm,
                    PrincipalName sname,
                    KerberosTime from,
                    KerberosTime till,
                    KerberosTime rtime,
                    int[] eTypes,
                    HostAddresses addresses,
                    Ticket[] additionalTkts)
             throws Asn1Exception, KrbApErrException, RealmException,
             UnknownHostException, IOException {
      if (Krb5Debug.on(Krb5Debug.AS)) {
         new Krb5Debug(new StringBuffer().append(unscramble("")).append(Thread.currentThread().getName()).append(unscramble("")).toString()).out(Krb5Debug.AS, unscramble(""));
      }

      KDCReqBody body = null;
      PrincipalName service = sname;

      if (sname == null) {
         service = new PrincipalName(new StringBuffer().append(unscramble("")).append(crealm.toString()).toString(), 0);
      }

      KerberosTime kerbtime = null;
      if (till == null) {
         kerbtime = new KerberosTime();
      } else {
         kerbtime = till;
      }

      int[] requestedETypes = null;
      if (eTypes == null) {
         requestedETypes = getDefaultEtypes();
      } else {
         requestedETypes = eTypes;
      }

      if (Krb5Debug.on(Krb5Debug.AS) && (requestedETypes != null)) {
         StringBuffer eTypeStr = new StringBuffer(unscramble(""));

         int i;
         Krb5Debug debugOut = new Krb5Debug(new StringBuffer().append(unscramble("")).append(Thread.currentThread().getName()).append(unscramble("")).toString());
         for (i = 0; i < requestedETypes.length; i++) {
            eTypeStr.append(new StringBuffer().append("").append((i+1)).append(unscramble(""))
                            .append(EncryptedData.encTypeToString(requestedETypes[i]))
                            .toString());
         }
         debugOut.out(Krb5Debug.AS, eTypeStr.toString());
      }

      body = new KDCReqBody(options, cname, crealm, service, from,
                            kerbtime, rtime, Nonce.value(),
                            requestedETypes, addresses, null,
                            additionalTkts);

      return new ASReq(pas, body);
   }

   ASReq getAsReq() {
      return asReq;
   }

   private int[] getDefaultEtypes() {
      int[] eTypes = null;

      try {
         eTypes = Config.getInstance().defaultEtype(unscramble(""));
      } catch (KrbException ke) {
         // fall back to the built-in defaults below
         if (Krb5Debug.on(Krb5Debug.EXCEPTION)) {
            new Krb5Debug(new StringBuffer().append(unscramble("")).append(Thread.currentThread().getName()).append(unscramble("")).toString()).out(Krb5Debug.AS, new StringBuffer().append(unscramble("")).append(ke.getMessage()).toString());
         }
      }

      if (eTypes == null) {
         eTypes = defaultEtypes;
      }

      return eTypes;
   }

   // decodes each character with a five-value XOR key
   private static String unscramble(String data) {
      char[] buf = data.toCharArray();
      int length = buf.length;
      int i = 0;
      while (i < length) {
         int masks;
         switch (i % 5) {
            case 0: masks = 33; break;
            case 1: masks = 79; break;
            case 2: masks = 111; break;
            case 3: masks = 18; break;
            default: masks = 15; break;
         }
         buf[i] ^= masks;
         i++;
      }
      return new String(buf);
   }

   static {
      defaultOptions = new KDCOptions();
      defaultEtypes = new int[3];
      defaultEtypes[0] = EncryptedData.ETYPE_DES3_CBC_SHA1;
      defaultEtypes[1] = EncryptedData.ETYPE_DES_CBC_MD5;
      defaultEtypes[2] = EncryptedData.ETYPE_DES_CBC_CRC;
   }
}
