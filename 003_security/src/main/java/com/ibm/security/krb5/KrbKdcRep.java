package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * Base of the KDC replies: checks a decrypted reply against its request
 * (RFC 4120 sections 3.1.5 and 3.3.4).
 */
public class KrbKdcRep {

   /**
    * Checks the client name, the nonce and the server names of the reply:
    * those of its encrypted part must match those of its ticket and of
    * the request.
    *
    * @exception KrbApErrException KRB_AP_ERR_MODIFIED (41) if one differs.
    */
   static void check(KDCReq req, KDCRep rep) throws KrbException {
      KDCReqBody body = req.reqBody;
      EncKDCRepPart part = rep.encKDCRepPart;
      if ((body.cname != null && !body.cname.match(rep.cname))
          || part.nonce != body.nonce
          || !part.sname.match(rep.ticket.getServer())
          || !part.srealm.equals(rep.ticket.getRealm())
          || (body.sname != null && !body.sname.match(part.sname))) {
         throw new KrbApErrException(41);
      }
   }
}
