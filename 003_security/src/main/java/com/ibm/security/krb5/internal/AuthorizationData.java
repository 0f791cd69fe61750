/*
 * Holds a list of authorization entries and converts it to and from a DER SEQUENCE OF, handing
 * each element to AuthorizationDataEntry.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Authorization data (RFC 4120 AuthorizationData, a SEQUENCE OF entries).
 */
public class AuthorizationData {

	public AuthorizationDataEntry[] entries;

	public AuthorizationData(DerValue encoding) throws Asn1Exception, IOException {
		// Any tag other than SEQUENCE OF is refused; an empty sequence gives an empty array, not
		// null.
		if (encoding.getTag() != DerValue.tag_SequenceOf)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		ArrayList list = new ArrayList();
		while (encoding.getData().available() > 0)
			list.add(new AuthorizationDataEntry(encoding.getData().getDerValue()));
		entries = (AuthorizationDataEntry[]) list.toArray(new AuthorizationDataEntry[list.size()]);
	}

	public static AuthorizationData parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new AuthorizationData(der);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		// The entry encodings are concatenated and then wrapped once; entries must not be null,
		// but it may be empty.
		DerOutputStream bytes = new DerOutputStream();
		for (int i = 0; i < entries.length; i++)
			bytes.write(entries[i].asn1Encode());
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_SequenceOf, bytes);
		return out.toByteArray();
	}
}
