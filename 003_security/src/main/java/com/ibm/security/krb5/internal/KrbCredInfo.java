/*
 * Holds the key and optional details of one forwarded ticket and converts them to and from their
 * DER form. The decoding constructor reads the context-tagged fields in ascending tag order from
 * one SEQUENCE and leaves absent optional fields null. asn1Encode writes them back in the same
 * order and skips null ones, so a decoded value re-encodes with the same set of fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * One forwarded ticket's key and details in a KRB-CRED (RFC 4120 5.8.1):
 * <pre>
 * KrbCredInfo ::= SEQUENCE {
 *         key [0] EncryptionKey, prealm [1] Realm OPTIONAL,
 *         pname [2] PrincipalName OPTIONAL, flags [3] TicketFlags OPTIONAL,
 *         authtime [4] KerberosTime OPTIONAL, starttime [5] KerberosTime OPTIONAL,
 *         endtime [6] KerberosTime OPTIONAL, renew-till [7] KerberosTime OPTIONAL,
 *         srealm [8] Realm OPTIONAL, sname [9] PrincipalName OPTIONAL,
 *         caddr [10] HostAddresses OPTIONAL }
 * </pre>
 */
public class KrbCredInfo {

	/**
	 * The only mandatory field; asn1Encode writes it without a null check, so it must be set
	 * before encoding.
	 */
	public EncryptionKey key;

	public Realm prealm;

	public PrincipalName pname;

	public TicketFlags flags;

	public KerberosTime authtime;

	public KerberosTime starttime;

	public KerberosTime endtime;

	public KerberosTime renewTill;

	public Realm srealm;

	public PrincipalName sname;

	public HostAddresses caddr;

	/**
	 * Stores the arguments as given; any of them except key may be null, and a null field is left
	 * out when encoding.
	 */
	public KrbCredInfo(EncryptionKey key, Realm prealm, PrincipalName pname,
			TicketFlags flags, KerberosTime authtime, KerberosTime starttime,
			KerberosTime endtime, KerberosTime renewTill, Realm srealm,
			PrincipalName sname, HostAddresses caddr) {
		this.key = key;
		this.prealm = prealm;
		this.pname = pname;
		this.flags = flags;
		this.authtime = authtime;
		this.starttime = starttime;
		this.endtime = endtime;
		this.renewTill = renewTill;
		this.srealm = srealm;
		this.sname = sname;
		this.caddr = caddr;
	}

	public KrbCredInfo(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		// Anything but a SEQUENCE is rejected with ASN1_BAD_ID before any field is read.
		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		// Fields are read in ascending tag order from the sequence contents; key is the only one
		// parsed as required, and the others come back null when absent.
		key = EncryptionKey.parse(encoding.getData(), (byte)0x00, false);
		prealm = Realm.parse(encoding.getData(), (byte)0x01, true);
		pname = PrincipalName.parse(encoding.getData(), (byte)0x02, true);
		flags = TicketFlags.parse(encoding.getData(), (byte)0x03, true);
		authtime = KerberosTime.parse(encoding.getData(), (byte)0x04, true);
		starttime = KerberosTime.parse(encoding.getData(), (byte)0x05, true);
		endtime = KerberosTime.parse(encoding.getData(), (byte)0x06, true);
		renewTill = KerberosTime.parse(encoding.getData(), (byte)0x07, true);
		srealm = Realm.parse(encoding.getData(), (byte)0x08, true);
		sname = PrincipalName.parse(encoding.getData(), (byte)0x09, true);
		caddr = HostAddresses.parse(encoding.getData(), (byte)0x0A, true);
		// Bytes left after the last field make the whole value invalid, so unknown trailing fields
		// are not tolerated.
		if (encoding.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	/**
	 * Each present field is wrapped in an explicit constructed context tag equal to its number in
	 * the SEQUENCE definition, in ascending order, and the whole is then wrapped in a SEQUENCE.
	 */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x00), key.asn1Encode());
		// Null optional fields are simply omitted; for example, a value with only key and sname
		// yields tags 0 and 9.
		if (prealm != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x01), prealm.asn1Encode());
		if (pname != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), pname.asn1Encode());
		if (flags != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03), flags.asn1Encode());
		if (authtime != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x04), authtime.asn1Encode());
		if (starttime != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x05), starttime.asn1Encode());
		if (endtime != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x06), endtime.asn1Encode());
		if (renewTill != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x07), renewTill.asn1Encode());
		if (srealm != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x08), srealm.asn1Encode());
		if (sname != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x09), sname.asn1Encode());
		if (caddr != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x0A), caddr.asn1Encode());
		DerOutputStream temp = new DerOutputStream();
		temp.write(DerValue.tag_Sequence, bytes);
		return temp.toByteArray();
	}
}
