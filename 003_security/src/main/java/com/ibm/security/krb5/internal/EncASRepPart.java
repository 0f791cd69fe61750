package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The decrypted part of a AS-REP: EncASRepPart ::= [APPLICATION 25] EncKDCRepPart.
 */
public class EncASRepPart extends EncKDCRepPart {

	public EncASRepPart(byte[] data) throws Asn1Exception, RealmException, IOException {
		this(new DerValue(data));
	}

	public EncASRepPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		super(encoding);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		return asn1Encode(25);
	}
}
