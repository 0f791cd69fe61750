package com.ibm.security.krb5.internal;

/**
 * The KRB_AS_REQ message: AS-REQ ::= [APPLICATION 10] KDC-REQ (RFC 4120 5.4.1).
 */
public class ASReq extends KDCReq {

	public ASReq(PAData[] pAData, KDCReqBody reqBody) {
		super(pAData, reqBody, 10);
	}
}
