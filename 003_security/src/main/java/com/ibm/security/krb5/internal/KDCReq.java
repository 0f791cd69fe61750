package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A request to the KDC (RFC 4120 5.4.1), the base of {@link ASReq} and {@link TGSReq}:
 * <pre>
 * KDC-REQ ::= SEQUENCE {
 *         pvno [1] INTEGER (5), msg-type [2] INTEGER (10 | 12),
 *         padata [3] SEQUENCE OF PA-DATA OPTIONAL, req-body [4] KDC-REQ-BODY }
 * </pre>
 * wrapped in [APPLICATION msg-type].
 */
public class KDCReq {

	public int msgType;

	public PAData[] pAData;

	public KDCReqBody reqBody;

	public KDCReq(PAData[] pAData, KDCReqBody reqBody, int msgType) {
		this.msgType = msgType;
		this.pAData = pAData;
		this.reqBody = reqBody;
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		Krb5.putExplicitInteger(bytes, (byte)0x01, 5);
		Krb5.putExplicitInteger(bytes, (byte)0x02, msgType);
		if (pAData != null && pAData.length > 0) {
			DerOutputStream temp = new DerOutputStream();
			for (int i = 0; i < pAData.length; i++) {
				byte[] pa = pAData[i].asn1Encode();
				temp.write(pa, 0, pa.length);
			}
			DerOutputStream seq = new DerOutputStream();
			seq.write(DerValue.tag_SequenceOf, temp);
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03), seq);
		}
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x04), reqBody.asn1Encode(msgType));
		return Krb5.applicationEncoding(msgType, bytes);
	}

	public KDCReqBody getRequestBody() {
		return reqBody;
	}
}
