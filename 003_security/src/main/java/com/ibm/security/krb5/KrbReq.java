package com.ibm.security.krb5;

import java.io.IOException;

/**
 * The AS request's name for {@link KrbKdcRequest}: the request is kept in
 * <code>encodedRequest</code> and the KDC's reply in <code>replyBytes</code>.
 */
public class KrbReq extends KrbKdcRequest {

   /** the encoded request */
   protected byte[] encodedRequest;
   /** the encoded reply of the KDC */
   protected byte[] replyBytes;

   public String sendToRealm(String realm) throws IOException, KrbException {
      outgoingBytes = encodedRequest;
      String kdc = super.sendToRealm(realm);
      replyBytes = incomingBytes;
      return kdc;
   }
}
