/*
 * Runs at commit time as a privileged action that copies a successful login's state into the
 * module's Subject. It reads the module's Subject, debug object, principal, ticket and keys
 * through static Krb5LoginModule accessors. The principal goes into the Subject's principals, and
 * the ticket and keys into its private credentials. The principal is also traced when the
 * credential debug category is on.
 */
package com.ibm.security.auth.module;

import com.ibm.security.jgss.Debug;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Puts the principal, ticket and keys of a successful login into the
 * login module's Subject.
 */
class CommitAction implements PrivilegedExceptionAction {
    private Krb5LoginModule module;

    CommitAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Object run() throws Exception {
        Subject subject = Krb5LoginModule.getSubject(module);
        Debug debug = Krb5LoginModule.getDebug(module);
        KerberosPrincipal principal = Krb5LoginModule.getKerberosPrincipal(module);
        KerberosTicket ticket = Krb5LoginModule.getTicket(module);
        KerberosKey[] keys = Krb5LoginModule.getKeys(module);

        // The principal is added without a null check, while the ticket and keys are skipped when
        // null. Adding to a read-only Subject's sets throws IllegalStateException, which run
        // passes on.
        subject.getPrincipals().add(principal);
        Set privCreds = subject.getPrivateCredentials();
        if (ticket != null) {
            privCreds.add(ticket);
        }
        if (keys != null) {
            // Each key is added as its own credential.
            privCreds.addAll(Arrays.asList(keys));
        }
        // Checked first so that the principal is only turned into a string when the trace is
        // written.
        if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, String.valueOf(principal));
        }
        return null;
    }
}
