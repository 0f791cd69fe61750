package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/**
 * The options of a KDC request (RFC 4120 KDCOptions); bit numbers as there.
 */
public class KDCOptions extends KerberosFlags {

	public static final int FORWARDABLE = 1;

	public static final int PROXIABLE = 3;

	public KDCOptions() {
		super(32);
	}
}
