package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Local error codes of the ASN.1 decoding of the Kerberos types, and the
 * reading of a context-tagged field that they share.
 */
public class Krb5 {

	/** An identifier (tag) that is not the one the field has. */
	public static final int ASN1_BAD_ID = 1001;

	/** A field that must be there is missing. */
	public static final int ASN1_MISSING_FIELD = 1002;

	/**
	 * Reads the field [explicitTag] at the head of data and returns the value
	 * inside its tag; null when the field is optional and not there.
	 */
	public static DerValue explicitValue(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		if (optional && (data.peekByte() & 0x1F) != explicitTag)
			return null;
		DerValue sub = data.getDerValue();
		if ((sub.getTag() & 0x1F) != explicitTag)
			throw new Asn1Exception(ASN1_BAD_ID);
		return sub.getData().getDerValue();
	}
}
