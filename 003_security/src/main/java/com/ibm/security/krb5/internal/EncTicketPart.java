package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The encrypted part of a ticket (RFC 4120 5.3):
 * <pre>
 * EncTicketPart ::= [APPLICATION 3] SEQUENCE {
 *         flags [0] TicketFlags, key [1] EncryptionKey, crealm [2] Realm,
 *         cname [3] PrincipalName, transited [4] TransitedEncoding,
 *         authtime [5] KerberosTime, starttime [6] KerberosTime OPTIONAL,
 *         endtime [7] KerberosTime, renew-till [8] KerberosTime OPTIONAL,
 *         caddr [9] HostAddresses OPTIONAL,
 *         authorization-data [10] AuthorizationData OPTIONAL }
 * </pre>
 * The transited encoding and the authorization data are read and not kept.
 */
public class EncTicketPart {

	TicketFlags flags;

	EncryptionKey key;

	Realm crealm;

	PrincipalName cname;

	KerberosTime authtime;

	KerberosTime starttime;

	KerberosTime endtime;

	KerberosTime renewTill;

	HostAddresses caddr;

	public EncTicketPart(byte[] data) throws Asn1Exception, RealmException, IOException {
		this(new DerValue(data));
	}

	public EncTicketPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		DerInputStream data = Krb5.applicationData(encoding, 0x03);
		flags = TicketFlags.parse(data, (byte)0x00, false);
		key = EncryptionKey.parse(data, (byte)0x01, false);
		crealm = Realm.parse(data, (byte)0x02, false);
		cname = PrincipalName.parse(data, (byte)0x03, false);
		Krb5.explicitValue(data, (byte)0x04, false); // transited
		authtime = KerberosTime.parse(data, (byte)0x05, false);
		starttime = KerberosTime.parse(data, (byte)0x06, true);
		endtime = KerberosTime.parse(data, (byte)0x07, false);
		renewTill = KerberosTime.parse(data, (byte)0x08, true);
		caddr = HostAddresses.parse(data, (byte)0x09, true);
		AuthorizationData.parse(data, (byte)0x0A, true);
		if (data.available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public EncryptionKey getEncryptionKey() {
		return key;
	}

	public PrincipalName getClient() {
		return cname;
	}

	public Realm getClientRealm() {
		return crealm;
	}

	public HostAddresses getClientAddresses() {
		return caddr;
	}

	public TicketFlags getTicketFlags() {
		return flags;
	}

	public KerberosTime getAuthTime() {
		return authtime;
	}

	public KerberosTime getStartTime() {
		return starttime;
	}

	public KerberosTime getEndTime() {
		return endtime;
	}

	public KerberosTime getRenewableTillTime() {
		return renewTill;
	}
}
