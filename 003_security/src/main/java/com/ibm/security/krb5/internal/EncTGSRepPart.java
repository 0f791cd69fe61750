package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The decrypted part of a TGS-REP: EncTGSRepPart ::= [APPLICATION 26] EncKDCRepPart.
 */
public class EncTGSRepPart extends EncKDCRepPart {

	public EncTGSRepPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		super(encoding);
	}
}
