package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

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
		if ((encoding.getTag() & (byte)0x1F) != 0x1D || !encoding.isApplication()
				|| !encoding.isConstructed())
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		DerValue der = encoding.getData().getDerValue();
		if (der.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		DerValue subDer = der.getData().getDerValue();
		if ((subDer.getTag() & (byte)0x1F) != 0x00)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		DerValue[] seq = subDer.getData().getSequence(1);
		ticketInfo = new KrbCredInfo[seq.length];
		for (int i = 0; i < seq.length; i++)
			ticketInfo[i] = new KrbCredInfo(seq[i]);
		if ((der.getData().peekByte() & 0x1F) == 0x01)
			nonce = Integer.valueOf(Krb5.explicitValue(der.getData(), (byte)0x01, false).getBigInteger().intValue());
		timeStamp = KerberosTime.parse(der.getData(), (byte)0x02, true);
		if ((der.getData().peekByte() & 0x1F) == 0x03)
			usec = Integer.valueOf(Krb5.explicitValue(der.getData(), (byte)0x03, false).getBigInteger().intValue());
		sAddress = HostAddress.parse(der.getData(), (byte)0x04, true);
		rAddress = HostAddresses.parse(der.getData(), (byte)0x05, true);
		if (der.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream temp = new DerOutputStream();
		for (int i = 0; i < ticketInfo.length; i++) {
			byte[] info = ticketInfo[i].asn1Encode();
			temp.write(info, 0, info.length);
		}
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_SequenceOf, temp);
		DerOutputStream bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x00), seq);
		if (nonce != null) {
			temp = new DerOutputStream();
			temp.putInteger(BigInteger.valueOf(nonce.intValue() & 0xFFFFFFFFL));
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x01), temp);
		}
		if (timeStamp != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), timeStamp.asn1Encode());
		if (usec != null) {
			temp = new DerOutputStream();
			temp.putInteger(usec.intValue());
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03), temp);
		}
		if (sAddress != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x04), sAddress.asn1Encode());
		if (rAddress != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x05), rAddress.asn1Encode());
		temp = new DerOutputStream();
		temp.write(DerValue.tag_Sequence, bytes);
		bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte)0x1D), temp);
		return bytes.toByteArray();
	}
}
