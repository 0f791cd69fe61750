package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm or principal name that is not valid.
 */
public class RealmException extends KrbException {

	private static final long serialVersionUID = 1L;

	public RealmException(int i) {
		super(RealmException.class.getName(), i);
	}
}
