/*
 * Holds an error message and converts it to and from DER inside application tag 30 (0x1E).
 * Decoding checks the header, then reads context tags 2 to 12 in ascending order; the last two
 * optional fields are detected by peeking at the next tag, and trailing bytes are rejected.
 * Encoding writes the same tags in the same order and skips null optional fields. sTime, suSec,
 * realm and sname are unconditional, so they must be set before encoding.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_ERROR message (RFC 4120 5.9.1):
 * <pre>
 * KRB-ERROR ::= [APPLICATION 30] SEQUENCE {
 *         pvno [0] INTEGER (5), msg-type [1] INTEGER (30),
 *         ctime [2] KerberosTime OPTIONAL, cusec [3] Microseconds OPTIONAL,
 *         stime [4] KerberosTime, susec [5] Microseconds,
 *         error-code [6] Int32, crealm [7] Realm OPTIONAL,
 *         cname [8] PrincipalName OPTIONAL, realm [9] Realm,
 *         sname [10] PrincipalName, e-text [11] KerberosString OPTIONAL,
 *         e-data [12] OCTET STRING OPTIONAL }
 * </pre>
 */
public class KRBError {

	public KerberosTime cTime;

	public Integer cuSec;

	public KerberosTime sTime;

	public Integer suSec;

	public int errorCode;

	public Realm crealm;

	public PrincipalName cname;

	public Realm realm;

	public PrincipalName sname;

	public String eText;

	public byte[] eData;

	/**
	 * @param apOptions the options of the request that failed; not part of the message
	 */
	public KRBError(APOptions apOptions, KerberosTime cTime, Integer cuSec,
			KerberosTime sTime, Integer suSec, int errorCode, Realm crealm,
			PrincipalName cname, Realm realm, PrincipalName sname,
			String eText, byte[] eData) {
		this.cTime = cTime;
		this.cuSec = cuSec;
		this.sTime = sTime;
		this.suSec = suSec;
		this.errorCode = errorCode;
		this.crealm = crealm;
		this.cname = cname;
		this.realm = realm;
		this.sname = sname;
		this.eText = eText;
		this.eData = eData;
	}

	public KRBError(byte[] data) throws Asn1Exception, RealmException, IOException {
		this(new DerValue(data));
	}

	/**
	 * The fields are consumed from one stream, so reading them out of tag order would misalign
	 * every later field.
	 */
	public KRBError(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		DerInputStream data = Krb5.messageData(encoding, 30);
		cTime = KerberosTime.parse(data, (byte)0x02, true);
		cuSec = Krb5.explicitInteger(data, (byte)0x03, true);
		sTime = KerberosTime.parse(data, (byte)0x04, false);
		// Microseconds are required here, unlike the client's cuSec at tag 3.
		suSec = Krb5.explicitInteger(data, (byte)0x05, false);
		errorCode = Krb5.explicitInteger(data, (byte)0x06, false);
		crealm = Realm.parse(data, (byte)0x07, true);
		cname = PrincipalName.parse(data, (byte)0x08, true);
		realm = Realm.parse(data, (byte)0x09, false);
		sname = PrincipalName.parse(data, (byte)0x0A, false);
		// Peeking reads the tag without consuming it, which lets an absent e-text be skipped;
		// masking with 0x1F isolates the tag number 11.
		if ((data.peekByte() & 0x1F) == 0x0B)
			eText = Krb5.explicitValue(data, (byte)0x0B, false).getGeneralString();
		// The same peek applies to e-data, tag 12. It comes after e-text, so this check must
		// follow the one above.
		if ((data.peekByte() & 0x1F) == 0x0C)
			eData = Krb5.explicitValue(data, (byte)0x0C, false).getOctetString();
		if (data.available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		Krb5.putMessageHeader(bytes, 30);
		// Optional fields are written only when non-null, so a decoded error re-encodes with the
		// same fields present.
		if (cTime != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), cTime.asn1Encode());
		if (cuSec != null)
			Krb5.putExplicitInteger(bytes, (byte)0x03, cuSec.intValue());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x04), sTime.asn1Encode());
		// A null suSec throws NullPointerException when unboxed. Likewise a null sTime, realm or
		// sname fails on its asn1Encode call.
		Krb5.putExplicitInteger(bytes, (byte)0x05, suSec.intValue());
		// The error code is a signed Int32, so it is written without the 0xFFFFFFFF mask used for
		// UInt32 fields.
		Krb5.putExplicitInteger(bytes, (byte)0x06, errorCode);
		if (crealm != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x07), crealm.asn1Encode());
		if (cname != null)
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x08), cname.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x09), realm.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x0A), sname.asn1Encode());
		if (eText != null) {
			DerOutputStream temp = new DerOutputStream();
			// The text is written as a GeneralString to match getGeneralString on decode.
			temp.putGeneralString(eText);
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x0B), temp);
		}
		if (eData != null) {
			DerOutputStream temp = new DerOutputStream();
			// The data is wrapped as an OCTET STRING under tag 12, mirroring getOctetString on
			// decode.
			temp.putOctetString(eData);
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x0C), temp);
		}
		return Krb5.applicationEncoding(0x1E, bytes);
	}
}
