package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A reply of the KDC (RFC 4120 5.4.2), the base of {@link ASRep} and {@link TGSRep}:
 * <pre>
 * KDC-REP ::= SEQUENCE {
 *         pvno [0] INTEGER (5), msg-type [1] INTEGER (11 | 13),
 *         padata [2] SEQUENCE OF PA-DATA OPTIONAL, crealm [3] Realm,
 *         cname [4] PrincipalName, ticket [5] Ticket,
 *         enc-part [6] EncryptedData }
 * </pre>
 * wrapped in [APPLICATION msg-type]. {@link #encKDCRepPart} holds the decrypted
 * enc-part once the caller has set it.
 */
public class KDCRep {

	public int pvno;

	public int msgType;

	public PAData[] pAData;

	public Realm crealm;

	public PrincipalName cname;

	public Ticket ticket;

	public EncryptedData encPart;

	public EncKDCRepPart encKDCRepPart;

	/**
	 * Decodes a reply; its application tag and msg-type must be repType.
	 */
	public KDCRep(DerValue encoding, int repType) throws Asn1Exception, RealmException, IOException {
		DerInputStream data = Krb5.applicationData(encoding, repType);
		pvno = Krb5.explicitValue(data, (byte)0x00, false).getBigInteger().intValue();
		msgType = Krb5.explicitValue(data, (byte)0x01, false).getBigInteger().intValue();
		if (msgType != repType)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		if ((data.peekByte() & 0x1F) == 0x02) {
			DerValue[] seq = data.getDerValue().getData().getSequence(1);
			pAData = new PAData[seq.length];
			for (int i = 0; i < seq.length; i++)
				pAData[i] = new PAData(seq[i]);
		}
		crealm = Realm.parse(data, (byte)0x03, false);
		cname = PrincipalName.parse(data, (byte)0x04, false);
		ticket = Ticket.parse(data, (byte)0x05, false);
		encPart = EncryptedData.parse(data, (byte)0x06, false);
		if (data.available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		Krb5.putExplicitInteger(bytes, (byte)0x00, pvno);
		Krb5.putExplicitInteger(bytes, (byte)0x01, msgType);
		if (pAData != null && pAData.length > 0) {
			DerOutputStream temp = new DerOutputStream();
			for (int i = 0; i < pAData.length; i++) {
				byte[] pa = pAData[i].asn1Encode();
				temp.write(pa, 0, pa.length);
			}
			DerOutputStream seq = new DerOutputStream();
			seq.write(DerValue.tag_SequenceOf, temp);
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), seq);
		}
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03), crealm.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x04), cname.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x05), ticket.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x06), encPart.asn1Encode());
		return Krb5.applicationEncoding(msgType, bytes);
	}
}
