/*
 * Holds a credentials-forwarding message as tickets plus one encrypted part and converts it to and
 * from DER inside application tag 22 (0x16). The decoder checks the message header, reads a
 * SEQUENCE OF Ticket under tag 2, then a required tag 3, and rejects trailing bytes. The encoder
 * writes the same fields in the same order, so tickets and encPart must be non-null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_CRED message that forwards credentials (RFC 4120 5.8.1):
 * <pre>
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE {
 *         pvno [0] INTEGER (5), msg-type [1] INTEGER (22),
 *         tickets [2] SEQUENCE OF Ticket,
 *         enc-part [3] EncryptedData -- EncKrbCredPart }
 * </pre>
 */
public class KRBCred {

	public Ticket[] tickets;

	public EncryptedData encPart;

	public KRBCred(Ticket[] tickets, EncryptedData encPart) {
		this.tickets = tickets;
		this.encPart = encPart;
	}

	public KRBCred(byte[] data) throws Asn1Exception, RealmException, IOException {
		this(new DerValue(data));
	}

	public KRBCred(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		// Checks the application tag and msg-type against 22 before the body is read.
		DerInputStream data = Krb5.messageData(encoding, 22);
		DerValue subDer = data.getDerValue();
		// Only the tag number is compared, so the next element must be context tag 2 holding the
		// tickets.
		if ((subDer.getTag() & (byte)0x1F) != 0x02)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		DerValue[] seq = subDer.getData().getSequence(1);
		tickets = new Ticket[seq.length];
		// Each sequence element is decoded as a Ticket. An empty sequence gives a zero-length
		// array.
		for (int i = 0; i < seq.length; i++)
			tickets[i] = new Ticket(seq[i]);
		encPart = EncryptedData.parse(data, (byte)0x03, false);
		if (data.available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		// The header for type 22 is written first so that the decoder's messageData check matches.
		Krb5.putMessageHeader(bytes, 22);
		DerOutputStream temp = new DerOutputStream();
		for (int i = 0; i < tickets.length; i++) {
			byte[] t = tickets[i].asn1Encode();
			temp.write(t, 0, t.length);
		}
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_SequenceOf, temp);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), seq);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03), encPart.asn1Encode());
		return Krb5.applicationEncoding(0x16, bytes);
	}
}
