package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_AS_REQ message: AS-REQ ::= [APPLICATION 10] KDC-REQ (RFC 4120 5.4.1).
 */
public class ASReq extends KDCReq {

	public ASReq(PAData[] pAData, KDCReqBody reqBody) {
		super(pAData, reqBody, 10);
	}

	public ASReq(byte[] data) throws Asn1Exception, RealmException, IOException {
		this(new DerValue(data));
	}

	public ASReq(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		super(encoding, 10);
	}
}
