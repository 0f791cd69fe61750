package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The decrypted part of a AS-REP: EncASRepPart ::= [APPLICATION 25] EncKDCRepPart.
 */
public class EncASRepPart extends EncKDCRepPart {

	public EncASRepPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		super(encoding);
	}
}
