/*
 * Decodes a TGS reply by giving its encoding and application tag 13 to the KDCRep decoder.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_TGS_REP message: TGS-REP ::= [APPLICATION 13] KDC-REP (RFC 4120 5.4.2).
 */
public class TGSRep extends KDCRep {

	public TGSRep(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		super(encoding, 13);
	}
}
