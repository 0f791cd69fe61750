package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;

/**
 * The TGS reply's name for {@link KrbKdcRep}.
 */
public class KrbRep extends KrbKdcRep {

   /**
    * Checks a reply against its request, as {@link KrbKdcRep#check}.
    */
   static void checkReply(KDCReq req, KDCRep rep) throws KrbException {
      check(req, rep);
   }
}
