package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.Krb5;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The flags of a ticket (RFC 4120 TicketFlags); bit numbers as there.
 */
public class TicketFlags extends KerberosFlags {

	/** The flag letters of bits 0 to 13, as klist shows them ('-' for none). */
	private static final String LETTERS = "-FfPpDdiRIAHTO";

	public TicketFlags(boolean[] flags) {
		super(flags);
	}

	public TicketFlags(DerValue encoding) throws Asn1Exception, IOException {
		super(encoding);
	}

	public static TicketFlags parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new TicketFlags(der);
	}

	/**
	 * True when the ticket has every property (forwardable, proxiable,
	 * renewable) that the login options ask for.
	 */
	public boolean match(LoginOptions options) {
		return (!options.get(KDCOptions.FORWARDABLE) || get(1))
			&& (!options.get(KDCOptions.PROXIABLE) || get(3))
			&& (!options.get(8) || get(8));
	}

	/** The letters of the flags that are set, e.g. "FRIA". */
	public String toString() {
		StringBuffer s = new StringBuffer();
		for (int i = 1; i < LETTERS.length(); i++)
			if (get(i))
				s.append(LETTERS.charAt(i));
		return s.toString();
	}
}
