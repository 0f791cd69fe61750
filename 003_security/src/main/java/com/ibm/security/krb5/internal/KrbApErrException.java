package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An error of the AP exchange (RFC 4120 KRB_AP_ERR_ codes).
 */
public class KrbApErrException extends KrbException {

	private static final long serialVersionUID = 1L;

	public KrbApErrException(int i) {
		super(KrbApErrException.class.getName(), i);
	}

	/**
	 * @param key a key into the exception PropertyResource
	 * @param args arguments of the message, or null
	 */
	public KrbApErrException(int i, String key, Object[] args) {
		super(KrbApErrException.class.getName(), i, key, args);
	}
}
