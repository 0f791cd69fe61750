package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The encrypted part of an AP-REP (RFC 4120 5.5.2):
 * <pre>
 * EncAPRepPart ::= [APPLICATION 27] SEQUENCE {
 *         ctime [0] KerberosTime, cusec [1] Microseconds,
 *         subkey [2] EncryptionKey OPTIONAL, seq-number [3] UInt32 OPTIONAL }
 * </pre>
 */
public class EncAPRepPart {

	KerberosTime ctime;

	int cusec;

	EncryptionKey subKey;

	Integer seqNumber;

	public EncAPRepPart(KerberosTime ctime, int cusec, EncryptionKey subKey, Integer seqNumber) {
		this.ctime = ctime;
		this.cusec = cusec;
		this.subKey = subKey;
		this.seqNumber = seqNumber;
	}

	public EncAPRepPart(byte[] data) throws Asn1Exception, IOException {
		this(new DerValue(data));
	}

	public EncAPRepPart(DerValue encoding) throws Asn1Exception, IOException {
		if ((encoding.getTag() & (byte)0x1F) != 0x1B || !encoding.isApplication()
				|| !encoding.isConstructed())
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		DerValue der = encoding.getData().getDerValue();
		if (der.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		ctime = KerberosTime.parse(der.getData(), (byte)0x00, false);
		cusec = Krb5.explicitValue(der.getData(), (byte)0x01, false).getBigInteger().intValue();
		subKey = EncryptionKey.parse(der.getData(), (byte)0x02, true);
		if ((der.getData().peekByte() & 0x1F) == 0x03)
			seqNumber = Integer.valueOf(Krb5.explicitValue(der.getData(), (byte)0x03, false).getBigInteger().intValue());
		if (der.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x00), ctime.asn1Encode());
		DerOutputStream temp = new DerOutputStream();
		temp.putInteger(cusec);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x01), temp);
		if (subKey != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), subKey.asn1Encode());
		if (seqNumber != null) {
			temp = new DerOutputStream();
			// UInt32: a negative int stands for a value of 2^31 and above
			temp.putInteger(BigInteger.valueOf(seqNumber.intValue() & 0xFFFFFFFFL));
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03), temp);
		}
		temp = new DerOutputStream();
		temp.write(DerValue.tag_Sequence, bytes);
		bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte)0x1B), temp);
		return bytes.toByteArray();
	}

	public KerberosTime getTime() {
		return ctime;
	}

	public int getMicroSeconds() {
		return cusec;
	}

	public EncryptionKey getSubKey() {
		return subKey;
	}

	public Integer getSeqNumber() {
		return seqNumber;
	}
}
