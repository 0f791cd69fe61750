package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Returns the Subject of the access control context, or null.
 */
class GetSubjectAction implements PrivilegedAction {
    private AccessControlContext context;

    GetSubjectAction(Krb5Context krb5Context, AccessControlContext context) {
        this.context = context;
    }

    public Object run() {
        return Subject.getSubject(context);
    }
}
