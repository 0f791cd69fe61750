package com.ibm.security.krb5.internal;

/**
 * The KRB_TGS_REQ message: TGS-REQ ::= [APPLICATION 12] KDC-REQ (RFC 4120 5.4.1).
 */
public class TGSReq extends KDCReq {

	public TGSReq(PAData[] pAData, KDCReqBody reqBody) {
		super(pAData, reqBody, 12);
	}
}
