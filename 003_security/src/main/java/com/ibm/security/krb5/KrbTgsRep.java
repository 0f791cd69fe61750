/*
 * Turns the raw bytes of a ticket-granting reply from the KDC into usable credentials. The
 * constructor decodes the reply, or, when it will not decode as a reply, decodes it as a KRB-ERROR
 * and throws. It then decrypts the encrypted part with the session key of the TGT credentials,
 * checks the result against the original request, and builds Credentials from the decrypted
 * fields. The parsed reply and the request's additional ticket are kept so that toCcacheCredential
 * can later build a cache entry.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class KrbTgsRep extends KrbRep {

   /**
    * Set only at the end of a successful constructor run; getCreds returns it.
    */
   private Credentials credentials;
   private TGSRep tgsRep;
   private Ticket ticket;

   /**
    * Extracts credentials or throws an error if reply is bad.
    */
   KrbTgsRep(byte[] replyBytes, Credentials tgtcred, KrbTgsReq tgsReq)
      throws KrbException, IOException
   {

      KRBError err = null;
      // decrypt rep parts
      byte[] decrypted, encRepPartBytes;
      int eType;
      DerValue encoding = new DerValue(replyBytes);

      TGSRep rep = null;
      TGSReq req = tgsReq.getTgsReq();
      EncTGSRepPart enc_rep_part = null;
      
      // read the reply and decrypt it
      try {
         // A body that is not a valid TGS reply is parsed as a KRB-ERROR in the catch block
         // instead.
         rep = new TGSRep(encoding);
      } catch(Asn1Exception e1) {
         e1.printStackTrace();
         err = new KRBError(encoding);
         String errStr = "";
         if(err.eText!=null && err.eText.length()>0)
         {
            // Drops one trailing NUL character from the error text, so "abc\0" becomes "abc".
            // Empty text falls back to the message looked up by error code.
            if(err.eText.charAt(err.eText.length()-1)==0)
                errStr = err.eText.substring(0, err.eText.length()-1);
            else
                errStr = err.eText;
         }
         if(!errStr.equals(""))
            throw new KrbException(err.errorCode, errStr , true);
         else 
            throw new KrbException(err.errorCode);
      }

      // the reply is encrypted with the session key of the TGT
      eType = tgtcred.sessionKey.getEType();
      // check eType is what we expect for the decryption
      if (eType != rep.encPart.getEType()) {
         // The message arguments are the reply's encryption type first, then the one the session
         // key expects.
         throw new KrbException(unscrambleText(""),
                                new Integer[] {new Integer(rep.encPart.getEType()),
                                               new Integer(eType)});
      }
      // For DES types, the decrypt call is tried with 8. It is retried with 9 only for
      // DES3-CBC-SHA1; any other DES type rethrows. The decrypted bytes then go through reset
      // before DER decoding.
      if (EncryptedData.isDesEncType (eType)) {
              decrypted = null;
              try {
                 decrypted = rep.encPart.decrypt(tgtcred.sessionKey, 8);
              } catch (KrbException e) {
                 if (eType != EncryptedData.ETYPE_DES3_CBC_SHA1) {
                    throw e;
                 } else {
                    decrypted = rep.encPart.decrypt(tgtcred.sessionKey, 9);
                 }
              }
           encRepPartBytes = rep.encPart.reset(decrypted, true);
      }
      else {
           // Non-DES types try 8, and on any KrbException retry with 9. An error from the retry
           // propagates.
           try {
           encRepPartBytes = rep.encPart.decrypt(tgtcred.sessionKey, 8);
           } catch (KrbException e) {
           encRepPartBytes = rep.encPart.decrypt(tgtcred.sessionKey, 9);
           }
      }

      encoding = new DerValue(encRepPartBytes);

      enc_rep_part = new EncTGSRepPart(encoding);
      // Gives the ticket's server principal the ticket's realm before that principal is copied
      // into the Credentials below.
      rep.ticket.getServer().setRealm(rep.ticket.getRealm());
      rep.encKDCRepPart = enc_rep_part;

      // verify the reply against the request
      checkReply(req, rep);

      credentials = new Credentials(rep.ticket, req.getRequestBody().getClient(), 
                                    rep.ticket.getServer(), enc_rep_part.key,
                                    enc_rep_part.flags, enc_rep_part.authtime,
                                    enc_rep_part.starttime, enc_rep_part.endtime,
                                    enc_rep_part.renewTill, enc_rep_part.caddr);
      tgsRep = rep;
      // Kept only for toCcacheCredential and may be null if the request carried no additional
      // ticket.
      ticket = tgsReq.getAdditionalTicket();
   }

   public Credentials getCreds() {
      return credentials;
   }

   Credential toCcacheCredential() {
      return new Credential(tgsRep, ticket);
   }

   // decodes each character with a five-value XOR key
   private static String unscrambleText(String streamArray) {
       char[] chars = streamArray.toCharArray();
       int length = chars.length;
       int offset = 0;
       while (offset < length) {
               char mask;
               switch(offset % 5) {
                   case 0: 
                        mask = 57;
                        break;
                   case 1: 
                        mask = 79;
                        break;
                   case 2: 
                        mask = 67;
                        break;
                   case 3: 
                        mask = 46;
                        break;
                   default:
                        mask = 60;
                        break;
               }
               chars[offset] = (char) (chars[offset] ^ mask);
               offset++;
       }
       return new String(chars);
   }
}
