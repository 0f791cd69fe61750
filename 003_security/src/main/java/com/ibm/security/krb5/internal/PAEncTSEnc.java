/*
 * Captures the current time when built and encodes it as a whole-second timestamp plus its
 * microseconds.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The encrypted-timestamp pre-authentication (RFC 4120 PA-ENC-TS-ENC) of the current time.
 */
public class PAEncTSEnc {

	private KerberosTime pATimeStamp;

	public PAEncTSEnc() {
		pATimeStamp = new KerberosTime(true);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), pATimeStamp.asn1Encode());
		// The microseconds within the second come from the millisecond part: a time ending in 234
		// ms gives 234000.
		Krb5.putExplicitInteger(bytes, (byte) 1, pATimeStamp.getMicroSeconds());
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, bytes);
		return out.toByteArray();
	}
}
