package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

/**
 * Returns the keys in the Subject of the access control context whose
 * principal is the given one (null matches any), or null if there are none.
 */
class GetKeysAction implements PrivilegedExceptionAction {
    private AccessControlContext context;
    private String client;

    GetKeysAction(KerberosCredential cred, AccessControlContext context, String client) {
        this.context = context;
        this.client = client;
    }

    public Object run() {
        Subject subject = Subject.getSubject(context);
        if (subject == null) {
            return null;
        }
        ArrayList keys = new ArrayList();
        for (Iterator i = subject.getPrivateCredentials(KerberosKey.class).iterator(); i.hasNext(); ) {
            KerberosKey key = (KerberosKey) i.next();
            if (!key.isDestroyed() && (client == null || client.equals(key.getPrincipal().getName()))) {
                keys.add(key);
            }
        }
        return keys.isEmpty() ? null : (KerberosKey[]) keys.toArray(new KerberosKey[keys.size()]);
    }
}
