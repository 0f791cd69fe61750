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
}
