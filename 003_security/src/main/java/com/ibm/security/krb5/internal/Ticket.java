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
 * A Kerberos ticket (RFC 4120 5.3):
 * <pre>
 * Ticket ::= [APPLICATION 1] SEQUENCE {
 *         tkt-vno [0] INTEGER (5), realm [1] Realm,
 *         sname [2] PrincipalName, enc-part [3] EncryptedData }
 * </pre>
 * The server name is decoded without its realm; callers set it from {@link #getRealm()}.
 */
public class Ticket {

	int tkt_vno;

	Realm realm;

	PrincipalName sname;

	EncryptedData encPart;

	public Ticket(byte[] data) throws Asn1Exception, RealmException, IOException {
		this(new DerValue(data));
	}

	public Ticket(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		DerInputStream data = Krb5.applicationData(encoding, 0x01);
		tkt_vno = Krb5.explicitInteger(data, (byte)0x00, false);
		realm = Realm.parse(data, (byte)0x01, false);
		sname = PrincipalName.parse(data, (byte)0x02, false);
		encPart = EncryptedData.parse(data, (byte)0x03, false);
		if (data.available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		Krb5.putExplicitInteger(bytes, (byte)0x00, tkt_vno);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x01), realm.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), sname.asn1Encode());
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03), encPart.asn1Encode());
		return Krb5.applicationEncoding(0x01, bytes);
	}

	/**
	 * Parses a context-tagged (explicitTag) Ticket from a stream.
	 * @return null if the field is optional and absent
	 */
	public static Ticket parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, RealmException, IOException {
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new Ticket(der);
	}

	public EncryptedData getEncryptedPart() {
		return encPart;
	}

	public PrincipalName getServer() {
		return sname;
	}

	public Realm getRealm() {
		return realm;
	}
}
