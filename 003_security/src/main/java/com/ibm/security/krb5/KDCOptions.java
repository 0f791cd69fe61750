package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The options of a KDC request (RFC 4120 KDCOptions); bit numbers as there.
 */
public class KDCOptions extends KerberosFlags {

	public static final int FORWARDABLE = 1;

	public static final int PROXIABLE = 3;

	public KDCOptions() {
		super(32);
	}

	public KDCOptions(DerValue encoding) throws Asn1Exception, IOException {
		super(encoding);
	}

	public static KDCOptions parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new KDCOptions(der);
	}
}
