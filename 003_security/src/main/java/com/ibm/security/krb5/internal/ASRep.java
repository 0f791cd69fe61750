/*
 * Decodes an AS reply by handing its encoding and application tag 11 to the KDCRep constructor.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_AS_REP message: AS-REP ::= [APPLICATION 11] KDC-REP (RFC 4120 5.4.2).
 */
public class ASRep extends KDCRep {

	public ASRep(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		super(encoding, 11);
	}
}
