package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An error of the KDC (RFC 4120 KDC_ERR_ codes).
 */
public class KdcErrException extends KrbException {

	private static final long serialVersionUID = 1L;

	public KdcErrException(int i) {
		super(KdcErrException.class.getName(), i);
	}

	/**
	 * @param key a key into the exception PropertyResource
	 * @param args arguments of the message, or null
	 */
	public KdcErrException(int i, String key, Object[] args) {
		super(KdcErrException.class.getName(), i, key, args);
	}
}
