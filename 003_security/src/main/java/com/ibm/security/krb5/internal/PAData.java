package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Pre-authentication data (RFC 4120 PA-DATA: padata-type [1], padata-value [2]).
 */
public class PAData {

	private int pADataType;

	private byte[] pADataValue;

	public PAData(int type, byte[] value) {
		pADataType = type;
		pADataValue = value;
	}

	public PAData(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		pADataType = Krb5.explicitInteger(encoding.getData(), (byte) 1, false);
		pADataValue = Krb5.explicitValue(encoding.getData(), (byte) 2, false).getOctetString();
		if (encoding.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		return Krb5.typeAndValue((byte) 1, pADataType, pADataValue);
	}

	public int getType() {
		return pADataType;
	}

	public byte[] getValue() {
		return pADataValue;
	}
}
