/*
 * Holds the fields of an AP-REQ authenticator and converts them to and from the [APPLICATION 2]
 * DER form. Built objects always get version 5, while decoded ones keep the version read. The
 * optional checksum, subkey, sequence number and authorization data may be null, and asn1Encode
 * leaves out each one that is.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The authenticator of an AP-REQ (RFC 4120 5.5.1):
 * <pre>
 * Authenticator ::= [APPLICATION 2] SEQUENCE {
 *         authenticator-vno [0] INTEGER (5), crealm [1] Realm,
 *         cname [2] PrincipalName, cksum [3] Checksum OPTIONAL,
 *         cusec [4] Microseconds, ctime [5] KerberosTime,
 *         subkey [6] EncryptionKey OPTIONAL, seq-number [7] UInt32 OPTIONAL,
 *         authorization-data [8] AuthorizationData OPTIONAL }
 * </pre>
 */
public class Authenticator {

	int authenticator_vno;

	Realm crealm;

	PrincipalName cname;

	Checksum cksum;

	int cusec;

	KerberosTime ctime;

	EncryptionKey subKey;

	/**
	 * Holds a UInt32 in an Integer, so values from 2^31 up are stored as negative numbers.
	 */
	Integer seqNumber;

	AuthorizationData authorizationData;

	public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum,
			int cusec, KerberosTime ctime, EncryptionKey subKey,
			Integer seqNumber, AuthorizationData authorizationData) {
		authenticator_vno = 5;
		this.crealm = crealm;
		this.cname = cname;
		this.cksum = cksum;
		this.cusec = cusec;
		this.ctime = ctime;
		this.subKey = subKey;
		this.seqNumber = seqNumber;
		this.authorizationData = authorizationData;
	}

	public Authenticator(byte[] data) throws Asn1Exception, RealmException, IOException {
		this(new DerValue(data));
	}

	public Authenticator(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		// Fields are read strictly in tag order 0 to 8, with tags 3, 6, 7 and 8 read as optional;
		// any bytes left after that are refused with ASN1_BAD_ID.
		DerInputStream data = Krb5.applicationData(encoding, 0x02);
		authenticator_vno = Krb5.explicitInteger(data, (byte)0x00, false);
		crealm = Realm.parse(data, (byte)0x01, false);
		cname = PrincipalName.parse(data, (byte)0x02, false);
		cksum = Checksum.parse(data, (byte)0x03, true);
		cusec = Krb5.explicitInteger(data, (byte)0x04, false);
		ctime = KerberosTime.parse(data, (byte)0x05, false);
		subKey = EncryptionKey.parse(data, (byte)0x06, true);
		seqNumber = Krb5.explicitInteger(data, (byte)0x07, true);
		authorizationData = AuthorizationData.parse(data, (byte)0x08, true);
		if (data.available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	/**
	 * Writes the fields in the tag order the decoder expects; crealm, cname and ctime are written
	 * unconditionally, so they must be set before encoding.
	 */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		Krb5.putExplicitInteger(bytes, (byte)0x00, authenticator_vno);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x01), crealm.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), cname.asn1Encode());
		if (cksum != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03), cksum.asn1Encode());
		// cusec is always written, even when zero, because the field is required.
		Krb5.putExplicitInteger(bytes, (byte)0x04, cusec);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x05), ctime.asn1Encode());
		if (subKey != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x06), subKey.asn1Encode());
		// Example: a seqNumber of -1 is written as 4294967295, while 5 stays 5.
		if (seqNumber != null) {
			// UInt32: a negative int stands for a value of 2^31 and above
			Krb5.putExplicitInteger(bytes, (byte)0x07, seqNumber.intValue() & 0xFFFFFFFFL);
		}
		if (authorizationData != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x08), authorizationData.asn1Encode());
		// 0x02 is the application tag that the DER constructor checks for.
		return Krb5.applicationEncoding(0x02, bytes);
	}

	public KerberosTime getTime() {
		return ctime;
	}

	public int getMicroSeconds() {
		return cusec;
	}

	public PrincipalName getClient() {
		return cname;
	}

	public Realm getRealm() {
		return crealm;
	}

	public EncryptionKey getSubKey() {
		return subKey;
	}

	public Integer getSeqNumber() {
		return seqNumber;
	}

	public Checksum getChecksum() {
		return cksum;
	}
}
