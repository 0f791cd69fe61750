/*
 * A privileged action that adds the ticket to the Subject's private credentials. It returns
 * whether the set changed, which is false when the ticket was already there. The Krb5Context
 * argument is not kept.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Adds a ticket to the private credentials of a Subject.
 */
class AddTicketAction implements PrivilegedAction {
    private Subject subject;
    private KerberosTicket ticket;

    AddTicketAction(Krb5Context krb5Context, Subject subject, KerberosTicket ticket) {
        this.subject = subject;
        this.ticket = ticket;
    }

    public Object run() {
        return Boolean.valueOf(subject.getPrivateCredentials().add(ticket));
    }
}
