/*
 * Holds AP-REQ option bits in a 32-bit flag set, with the DER reading left to KerberosFlags.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The options of an AP request (RFC 4120 APOptions): 1 use-session-key, 2 mutual-required.
 */
public class APOptions extends KerberosFlags {

	public APOptions() {
		super(32);
	}

	/** Options with one bit set. */
	public APOptions(int bit) {
		// Example: new APOptions(2) sets only bit 2 of the 32.
		super(32);
		set(bit, true);
	}

	public APOptions(DerValue encoding) throws Asn1Exception, IOException {
		super(encoding);
	}

	public static APOptions parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		// Null means Krb5.explicitValue produced no value, as for an absent optional field.
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new APOptions(der);
	}
}
