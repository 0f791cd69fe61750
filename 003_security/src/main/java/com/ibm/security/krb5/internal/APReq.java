/*
 * Holds the options, ticket and encrypted authenticator of an AP request and converts them to and
 * from the [APPLICATION 14] DER form. Decoding and encoding walk the fields in the same tag order,
 * 2 to 4, after a shared header.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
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

	APOptions apOptions;

	Ticket ticket;

	EncryptedData authenticator;

	/**
	 * The given objects are kept as they are; nothing is checked until asn1Encode uses them.
	 */
	public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
		apOptions = options;
		this.ticket = ticket;
		this.authenticator = authenticator;
	}

	public APReq(byte[] data) throws Asn1Exception, RealmException, IOException {
		this(new DerValue(data));
	}

	public APReq(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		// All three fields are required and must follow the header in tag order; leftover bytes
		// are refused with ASN1_BAD_ID.
		DerInputStream data = Krb5.messageData(encoding, 14);
		apOptions = APOptions.parse(data, (byte)0x02, false);
		ticket = Ticket.parse(data, (byte)0x03, false);
		authenticator = EncryptedData.parse(data, (byte)0x04, false);
		if (data.available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	/**
	 * None of the three fields is skipped, so all must be non-null; 0x0E is application tag 14.
	 */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		Krb5.putMessageHeader(bytes, 14);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), apOptions.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03), ticket.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x04), authenticator.asn1Encode());
		return Krb5.applicationEncoding(0x0E, bytes);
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
