package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_TGS_REQ message: TGS-REQ ::= [APPLICATION 12] KDC-REQ (RFC 4120 5.4.1).
 */
public class TGSReq extends KDCReq {

	public TGSReq(PAData[] pAData, KDCReqBody reqBody) {
		super(pAData, reqBody, 12);
	}

	public TGSReq(byte[] data) throws Asn1Exception, RealmException, IOException {
		this(new DerValue(data));
	}

	public TGSReq(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		super(encoding, 12);
	}
}
