package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_AP_REQ message (RFC 4120 5.5.1):
 * <pre>
 * AP-REQ ::= [APPLICATION 14] SEQUENCE {
 *         pvno [0] INTEGER (5), msg-type [1] INTEGER (14),
 *         ap-options [2] APOptions, ticket [3] Ticket,
 *         authenticator [4] EncryptedData }
 * </pre>
 */
public class APReq {

	int pvno;

	int msgType;

	APOptions apOptions;

	Ticket ticket;

	EncryptedData authenticator;

	public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
		pvno = 5;
		msgType = 14;
		apOptions = options;
		this.ticket = ticket;
		this.authenticator = authenticator;
	}

	public APReq(byte[] data) throws Asn1Exception, RealmException, IOException {
		this(new DerValue(data));
	}

	public APReq(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		if ((encoding.getTag() & (byte)0x1F) != 0x0E || !encoding.isApplication()
				|| !encoding.isConstructed())
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		DerValue der = encoding.getData().getDerValue();
		if (der.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		pvno = Krb5.explicitValue(der.getData(), (byte)0x00, false).getBigInteger().intValue();
		msgType = Krb5.explicitValue(der.getData(), (byte)0x01, false).getBigInteger().intValue();
		if (msgType != 14)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		apOptions = APOptions.parse(der.getData(), (byte)0x02, false);
		ticket = Ticket.parse(der.getData(), (byte)0x03, false);
		authenticator = EncryptedData.parse(der.getData(), (byte)0x04, false);
		if (der.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		DerOutputStream temp = new DerOutputStream();
		temp.putInteger(pvno);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x00), temp);
		temp = new DerOutputStream();
		temp.putInteger(msgType);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x01), temp);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), apOptions.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03), ticket.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x04), authenticator.asn1Encode());
		temp = new DerOutputStream();
		temp.write(DerValue.tag_Sequence, bytes);
		bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte)0x0E), temp);
		return bytes.toByteArray();
	}

	public APOptions getOptions() {
		return apOptions;
	}

	public Ticket getTicket() {
		return ticket;
	}

	public EncryptedData getEncryptedAuthenticator() {
		return authenticator;
	}
}
