package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The ticket properties a login asks for, with the bit numbers of KDCOptions;
 * TicketFlags.match tells whether a cached ticket has them.
 */
public class LoginOptions extends KDCOptions {
}
