package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;

/**
 * Returns the Subject that receives a forwarded ticket, or null.
 */
class GetDelegSubjectAction extends GetSubjectAction {
    GetDelegSubjectAction(Krb5Context krb5Context, AccessControlContext context) {
        super(krb5Context, context);
    }
}
