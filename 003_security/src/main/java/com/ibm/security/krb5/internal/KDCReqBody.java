package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The body of an AS-REQ or TGS-REQ (RFC 4120 5.4.1):
 * <pre>
 * KDC-REQ-BODY ::= SEQUENCE {
 *         kdc-options [0] KDCOptions, cname [1] PrincipalName OPTIONAL,
 *         realm [2] Realm, sname [3] PrincipalName OPTIONAL,
 *         from [4] KerberosTime OPTIONAL, till [5] KerberosTime,
 *         rtime [6] KerberosTime OPTIONAL, nonce [7] UInt32,
 *         etype [8] SEQUENCE OF Int32, addresses [9] HostAddresses OPTIONAL,
 *         enc-authorization-data [10] EncryptedData OPTIONAL,
 *         additional-tickets [11] SEQUENCE OF Ticket OPTIONAL }
 * </pre>
 * The client name is sent in an AS-REQ only; realm is the client's realm there
 * and the server's in a TGS-REQ.
 */
public class KDCReqBody {

	public KDCOptions kdcOptions;

	public PrincipalName cname;

	public Realm crealm;

	public PrincipalName sname;

	public KerberosTime from;

	public KerberosTime till;

	public KerberosTime rtime;

	public int nonce;

	public int[] eType;

	public HostAddresses addresses;

	public EncryptedData encAuthorizationData;

	public Ticket[] additionalTickets;

	public KDCReqBody(KDCOptions options, PrincipalName cname, Realm crealm,
			PrincipalName sname, KerberosTime from, KerberosTime till,
			KerberosTime rtime, int nonce, int[] eTypes, HostAddresses addresses,
			EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
		kdcOptions = options;
		this.cname = cname;
		this.crealm = crealm;
		this.sname = sname;
		this.from = from;
		this.till = till;
		this.rtime = rtime;
		this.nonce = nonce;
		eType = eTypes;
		this.addresses = addresses;
		this.encAuthorizationData = encAuthorizationData;
		this.additionalTickets = additionalTickets;
	}

	/**
	 * Encodes the body of a request of the given message type (10 or 12).
	 */
	public byte[] asn1Encode(int msgType) throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x00), kdcOptions.asn1Encode());
		if (msgType == 10 && cname != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x01), cname.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), crealm.asn1Encode());
		if (sname != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03), sname.asn1Encode());
		if (from != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x04), from.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x05), till.asn1Encode());
		if (rtime != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x06), rtime.asn1Encode());
		Krb5.putExplicitInteger(bytes, (byte)0x07, nonce & 0xFFFFFFFFL);
		DerOutputStream temp = new DerOutputStream();
		for (int i = 0; i < eType.length; i++)
			temp.putInteger(eType[i]);
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_SequenceOf, temp);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x08), seq);
		if (addresses != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x09), addresses.asn1Encode());
		if (encAuthorizationData != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x0A), encAuthorizationData.asn1Encode());
		if (additionalTickets != null && additionalTickets.length > 0) {
			temp = new DerOutputStream();
			for (int i = 0; i < additionalTickets.length; i++) {
				byte[] t = additionalTickets[i].asn1Encode();
				temp.write(t, 0, t.length);
			}
			seq = new DerOutputStream();
			seq.write(DerValue.tag_SequenceOf, temp);
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x0B), seq);
		}
		temp = new DerOutputStream();
		temp.write(DerValue.tag_Sequence, bytes);
		return temp.toByteArray();
	}

	public PrincipalName getClient() {
		return cname;
	}
}
