package com.ibm.security.krb5;

import java.io.IOException;

/**
 * The AS request's name for {@link KrbKdcRequest}: the request is kept in
 * <code>encodedRequest</code> and the KDC's reply in <code>requestBytes</code>.
 */
public class KrbReq extends KrbKdcRequest {

   /** the encoded request */
   protected byte[] encodedRequest;
   /** the encoded reply of the KDC */
   protected byte[] requestBytes;

   public String sendToRealm(String realm) throws IOException, KrbException {
      outgoingBytes = encodedRequest;
      String kdc = super.sendToRealm(realm);
      requestBytes = incomingBytes;
      return kdc;
   }

   /**
    * Sends the request to a KDC of the given realm, as {@link #sendToRealm}.
    */
   public String a(String realm) throws IOException, KrbException {
      return sendToRealm(realm);
   }
}
