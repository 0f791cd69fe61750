package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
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
 * wrapped in [APPLICATION msg-type]; pvno and padata are read and not kept.
 * {@link #encKDCRepPart} holds the decrypted enc-part once the caller has set it.
 */
public class KDCRep {

	public Realm crealm;

	public PrincipalName cname;

	public Ticket ticket;

	public EncryptedData encPart;

	public EncKDCRepPart encKDCRepPart;

	/**
	 * Decodes a reply; its application tag and msg-type must be repType.
	 */
	public KDCRep(DerValue encoding, int repType) throws Asn1Exception, RealmException, IOException {
		DerInputStream data = Krb5.messageData(encoding, repType);
		Krb5.explicitValue(data, (byte)0x02, true); // padata
		crealm = Realm.parse(data, (byte)0x03, false);
		cname = PrincipalName.parse(data, (byte)0x04, false);
		ticket = Ticket.parse(data, (byte)0x05, false);
		encPart = EncryptedData.parse(data, (byte)0x06, false);
		if (data.available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}
}
