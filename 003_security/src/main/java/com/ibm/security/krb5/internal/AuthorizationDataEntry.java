/*
 * Holds one ad-type and its ad-data bytes and converts them to and from DER.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * One element of AuthorizationData (RFC 4120): ad-type and ad-data.
 */
public class AuthorizationDataEntry {

	public int adType;

	public byte[] adData;

	public AuthorizationDataEntry(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		// ad-type [0] must come before ad-data [1], an OCTET STRING, and anything after it is
		// refused.
		adType = Krb5.explicitInteger(encoding.getData(), (byte) 0, false);
		adData = Krb5.explicitValue(encoding.getData(), (byte) 1, false).getOctetString();
		if (encoding.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		return Krb5.typeAndValue((byte) 0, adType, adData);
	}
}
