/*
 * Holds the decrypted content of a forwarded-credentials message and converts it to and from DER
 * inside application tag 29 (0x1D). Decoding reads a required SEQUENCE OF KrbCredInfo under tag 0,
 * then optional tags 1 to 5 in order, and fails on any trailing bytes. Encoding writes tag 0 from
 * ticketInfo, which must be non-null, and omits every null optional field.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The encrypted part of a KRB-CRED (RFC 4120 5.8.1):
 * <pre>
 * EncKrbCredPart ::= [APPLICATION 29] SEQUENCE {
 *         ticket-info [0] SEQUENCE OF KrbCredInfo, nonce [1] UInt32 OPTIONAL,
 *         timestamp [2] KerberosTime OPTIONAL, usec [3] Microseconds OPTIONAL,
 *         s-address [4] HostAddress OPTIONAL, r-address [5] HostAddresses OPTIONAL }
 * </pre>
 */
public class EncKrbCredPart {

	public KrbCredInfo[] ticketInfo;

	public Integer nonce;

	public KerberosTime timeStamp;

	public Integer usec;

	public HostAddress sAddress;

	public HostAddresses rAddress;

	/**
	 * The arguments come in the order timeStamp, usec, nonce, which differs from the tag order
	 * (nonce is tag 1, timestamp tag 2, usec tag 3), so positional calls must follow this order.
	 */
	public EncKrbCredPart(KrbCredInfo[] ticketInfo, KerberosTime timeStamp,
			Integer usec, Integer nonce, HostAddress sAddress, HostAddresses rAddress) {
		this.ticketInfo = ticketInfo;
		this.timeStamp = timeStamp;
		this.usec = usec;
		this.nonce = nonce;
		this.sAddress = sAddress;
		this.rAddress = rAddress;
	}

	public EncKrbCredPart(byte[] data) throws Asn1Exception, RealmException, IOException {
		this(new DerValue(data));
	}

	public EncKrbCredPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		DerInputStream data = Krb5.applicationData(encoding, 0x1D);
		DerValue subDer = data.getDerValue();
		// Masking with 0x1F keeps only the tag number, so the first element must carry context tag
		// 0.
		if ((subDer.getTag() & (byte)0x1F) != 0x00)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		// Each element of the SEQUENCE OF becomes one KrbCredInfo. An empty sequence yields a
		// zero-length array, not null.
		DerValue[] seq = subDer.getData().getSequence(1);
		ticketInfo = new KrbCredInfo[seq.length];
		for (int i = 0; i < seq.length; i++)
			ticketInfo[i] = new KrbCredInfo(seq[i]);
		nonce = Krb5.explicitInteger(data, (byte)0x01, true);
		timeStamp = KerberosTime.parse(data, (byte)0x02, true);
		usec = Krb5.explicitInteger(data, (byte)0x03, true);
		sAddress = HostAddress.parse(data, (byte)0x04, true);
		rAddress = HostAddresses.parse(data, (byte)0x05, true);
		if (data.available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream temp = new DerOutputStream();
		// The encoded infos are concatenated and then wrapped once as a SEQUENCE OF under tag 0,
		// which mirrors the decode path.
		for (int i = 0; i < ticketInfo.length; i++) {
			byte[] info = ticketInfo[i].asn1Encode();
			temp.write(info, 0, info.length);
		}
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_SequenceOf, temp);
		DerOutputStream bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x00), seq);
		if (nonce != null)
			Krb5.putExplicitInteger(bytes, (byte)0x01, nonce.intValue() & 0xFFFFFFFFL);
		if (timeStamp != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), timeStamp.asn1Encode());
		// The microseconds value is written as a signed int without masking, unlike the nonce.
		if (usec != null)
			Krb5.putExplicitInteger(bytes, (byte)0x03, usec.intValue());
		if (sAddress != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x04), sAddress.asn1Encode());
		if (rAddress != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x05), rAddress.asn1Encode());
		return Krb5.applicationEncoding(0x1D, bytes);
	}
}
