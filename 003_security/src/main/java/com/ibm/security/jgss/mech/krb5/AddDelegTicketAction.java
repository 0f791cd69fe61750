package com.ibm.security.jgss.mech.krb5;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Adds a forwarded ticket to the private credentials of a Subject.
 */
class AddDelegTicketAction extends AddTicketAction {
    AddDelegTicketAction(Krb5Context krb5Context, Subject subject, KerberosTicket ticket) {
        super(krb5Context, subject, ticket);
    }
}
