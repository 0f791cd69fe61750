package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * One element of AuthorizationData (RFC 4120): ad-type and ad-data.
 */
public class AuthorizationDataEntry {

	public int adType;

	public byte[] adData;

	public AuthorizationDataEntry(int adType, byte[] adData) {
		this.adType = adType;
		this.adData = adData;
	}

	public AuthorizationDataEntry(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		adType = Krb5.explicitValue(encoding.getData(), (byte) 0, false).getBigInteger().intValue();
		adData = Krb5.explicitValue(encoding.getData(), (byte) 1, false).getOctetString();
		if (encoding.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		Krb5.putExplicitInteger(bytes, (byte) 0, adType);
		DerOutputStream temp = new DerOutputStream();
		temp.putOctetString(adData);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, bytes);
		return out.toByteArray();
	}
}
