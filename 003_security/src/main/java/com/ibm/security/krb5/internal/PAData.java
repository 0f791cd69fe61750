/*
 * Holds a pre-authentication type number and its value bytes, which asn1Encode hands to
 * Krb5.typeAndValue with tag number 1.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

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

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		return Krb5.typeAndValue((byte) 1, pADataType, pADataValue);
	}
}
