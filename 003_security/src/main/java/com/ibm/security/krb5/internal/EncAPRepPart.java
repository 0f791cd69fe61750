/*
 * Holds the decrypted fields of an AP-REP and converts them to and from DER. Those fields are the
 * client time and microseconds, plus an optional subkey and sequence number. Decoding consumes
 * context tags 0 to 3 from one stream in order and rejects leftover bytes. Encoding writes the
 * same tags in the same order inside application tag 27 (0x1B) and leaves out any null optional
 * field.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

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
		// Each parse below consumes from this one stream, so the fields must be read in tag order
		// 0, 1, 2, 3.
		DerInputStream data = Krb5.applicationData(encoding, 0x1B);
		ctime = KerberosTime.parse(data, (byte)0x00, false);
		cusec = Krb5.explicitInteger(data, (byte)0x01, false);
		subKey = EncryptionKey.parse(data, (byte)0x02, true);
		seqNumber = Krb5.explicitInteger(data, (byte)0x03, true);
		// Bytes left after tag 3 mean an unknown or misplaced field, so the whole part is
		// rejected.
		if (data.available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x00), ctime.asn1Encode());
		Krb5.putExplicitInteger(bytes, (byte)0x01, cusec);
		// A null subkey is not written, so decoding the result gives a null subkey again.
		if (subKey != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), subKey.asn1Encode());
		if (seqNumber != null) {
			// UInt32: a negative int stands for a value of 2^31 and above
			Krb5.putExplicitInteger(bytes, (byte)0x03, seqNumber.intValue() & 0xFFFFFFFFL);
		}
		return Krb5.applicationEncoding(0x1B, bytes);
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
