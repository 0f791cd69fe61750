package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The last-request times of a KDC reply (RFC 4120 5.4.2):
 * <pre>
 * LastReq ::= SEQUENCE OF SEQUENCE { lr-type [0] Int32, lr-value [1] KerberosTime }
 * </pre>
 */
public class LastReq {

	int[] lrType;

	KerberosTime[] lrValue;

	public LastReq(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_SequenceOf)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		ArrayList<Integer> types = new ArrayList<Integer>();
		ArrayList<KerberosTime> values = new ArrayList<KerberosTime>();
		while (encoding.getData().available() > 0) {
			DerValue entry = encoding.getData().getDerValue();
			if (entry.getTag() != DerValue.tag_Sequence)
				throw new Asn1Exception(Krb5.ASN1_BAD_ID);
			DerValue der = entry.getData().getDerValue();
			if ((der.getTag() & (byte)0x1F) != 0x00)
				throw new Asn1Exception(Krb5.ASN1_BAD_ID);
			types.add(Integer.valueOf(der.getData().getBigInteger().intValue()));
			values.add(KerberosTime.parse(entry.getData(), (byte)0x01, false));
		}
		lrType = new int[types.size()];
		for (int i = 0; i < lrType.length; i++)
			lrType[i] = types.get(i).intValue();
		lrValue = values.toArray(new KerberosTime[values.size()]);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream entries = new DerOutputStream();
		for (int i = 0; i < lrType.length; i++) {
			DerOutputStream bytes = new DerOutputStream();
			Krb5.putExplicitInteger(bytes, (byte)0x00, lrType[i]);
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x01), lrValue[i].asn1Encode());
			entries.write(DerValue.tag_Sequence, bytes);
		}
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_SequenceOf, entries);
		return seq.toByteArray();
	}
}
