/*
 * Runs as a privileged action at logout and removes the module's principal, ticket and keys from
 * its Subject. On a read-only Subject it returns Boolean.FALSE and changes nothing. Otherwise it
 * removes each item that is not null and returns Boolean.TRUE.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Takes the principal, ticket and keys that the commit put into the
 * Subject out of it again; returns false if the Subject is read-only.
 */
class LogoutAction implements PrivilegedAction {
    private Krb5LoginModule module;

    LogoutAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Object run() {
        Subject subject = Krb5LoginModule.getSubject(module);
        // Checked before any removal because a read-only Subject's sets throw
        // IllegalStateException when modified.
        if (subject.isReadOnly()) {
            return Boolean.FALSE;
        }
        KerberosPrincipal principal = Krb5LoginModule.getKerberosPrincipal(module);
        if (principal != null) {
            subject.getPrincipals().remove(principal);
        }
        Set privCreds = subject.getPrivateCredentials();
        KerberosTicket ticket = Krb5LoginModule.getTicket(module);
        if (ticket != null) {
            privCreds.remove(ticket);
        }
        KerberosKey[] keys = Krb5LoginModule.getKeys(module);
        if (keys != null) {
            // Removes every private credential equal to one of the keys.
            privCreds.removeAll(Arrays.asList(keys));
        }
        return Boolean.TRUE;
    }
}
