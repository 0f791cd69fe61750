package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Returns the first current ticket in the Subject of the access control
 * context whose client and server names equal the given ones (null matches
 * any), or null.
 */
class GetTicketAction implements PrivilegedExceptionAction {
    private AccessControlContext context;
    private String client;
    private String server;

    GetTicketAction(KerberosCredential cred, AccessControlContext context, String client,
                    String server) {
        this.context = context;
        this.client = client;
        this.server = server;
    }

    public Object run() {
        Subject subject = Subject.getSubject(context);
        if (subject == null) {
            return null;
        }
        for (Iterator i = subject.getPrivateCredentials(KerberosTicket.class).iterator(); i.hasNext(); ) {
            KerberosTicket ticket = (KerberosTicket) i.next();
            if (ticket.isCurrent()
                && (client == null || client.equals(ticket.getClient().getName()))
                && (server == null || server.equals(ticket.getServer().getName()))) {
                return ticket;
            }
        }
        return null;
    }
}
