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
 * The encrypted part of a KDC reply (RFC 4120 5.4.2), the base of
 * {@link EncASRepPart} [APPLICATION 25] and {@link EncTGSRepPart} [APPLICATION 26]:
 * <pre>
 * EncKDCRepPart ::= SEQUENCE {
 *         key [0] EncryptionKey, last-req [1] LastReq, nonce [2] UInt32,
 *         key-expiration [3] KerberosTime OPTIONAL, flags [4] TicketFlags,
 *         authtime [5] KerberosTime, starttime [6] KerberosTime OPTIONAL,
 *         endtime [7] KerberosTime, renew-till [8] KerberosTime OPTIONAL,
 *         srealm [9] Realm, sname [10] PrincipalName,
 *         caddr [11] HostAddresses OPTIONAL }
 * </pre>
 * Many KDCs tag the part of a TGS reply 25 too, so either tag is read for both.
 * last-req, key-expiration and the fields a later RFC adds after caddr are skipped.
 */
public class EncKDCRepPart {

	public EncryptionKey key;

	public int nonce;

	public TicketFlags flags;

	public KerberosTime authtime;

	public KerberosTime starttime;

	public KerberosTime endtime;

	public KerberosTime renewTill;

	public Realm srealm;

	public PrincipalName sname;

	public HostAddresses caddr;

	public EncKDCRepPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
		DerInputStream data = Krb5.applicationData(encoding, (encoding.getTag() & 0x1F) == 26 ? 26 : 25);
		key = EncryptionKey.parse(data, (byte)0x00, false);
		Krb5.explicitValue(data, (byte)0x01, false); // last-req
		nonce = Krb5.explicitInteger(data, (byte)0x02, false);
		KerberosTime.parse(data, (byte)0x03, true); // key-expiration
		flags = TicketFlags.parse(data, (byte)0x04, false);
		authtime = KerberosTime.parse(data, (byte)0x05, false);
		starttime = KerberosTime.parse(data, (byte)0x06, true);
		endtime = KerberosTime.parse(data, (byte)0x07, false);
		renewTill = KerberosTime.parse(data, (byte)0x08, true);
		srealm = Realm.parse(data, (byte)0x09, false);
		sname = PrincipalName.parse(data, (byte)0x0A, false);
		caddr = HostAddresses.parse(data, (byte)0x0B, true);
	}
}
