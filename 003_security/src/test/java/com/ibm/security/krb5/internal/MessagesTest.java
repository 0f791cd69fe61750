package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.util.HexFormat;

import org.junit.Test;

/**
 * DER round trips of the Kerberos messages (RFC 4120): encode, decode,
 * compare the fields, and encode again to the same bytes.
 */
public class MessagesTest {

	private static final long TIME = 1700000000000L;

	private static Ticket ticket() throws Exception {
		return new Ticket(new Realm("TEST.REALM"),
			new PrincipalName(new String[] { "krbtgt", "TEST.REALM" }, PrincipalName.KRB_NT_SRV_INST),
			new EncryptedData(3, Integer.valueOf(2), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
	}

	private static void assertName(PrincipalName expected, PrincipalName actual) {
		assertArrayEquals(expected.getNameStrings(), actual.getNameStrings());
		assertEquals(expected.getNameType(), actual.getNameType());
	}

	@Test
	public void ticketRoundTrip() throws Exception {
		Ticket t = ticket();
		byte[] der = t.asn1Encode();
		assertEquals(0x61, der[0] & 0xFF); // [APPLICATION 1]
		Ticket back = new Ticket(der);
		assertEquals("TEST.REALM", back.getRealm().toString());
		assertName(t.getServer(), back.getServer());
		assertNull(back.getServer().getRealm());
		assertEquals(3, back.getEncryptedPart().getEType());
		assertEquals(Integer.valueOf(2), back.getEncryptedPart().getKeyVersionNumber());
		assertArrayEquals(t.getEncryptedPart().getBytes(), back.getEncryptedPart().getBytes());
		assertArrayEquals(der, back.asn1Encode());
	}

	@Test
	public void authenticatorRoundTrip() throws Exception {
		PrincipalName client = new PrincipalName(new String[] { "alice" }, PrincipalName.KRB_NT_PRINCIPAL);
		Authenticator a = new Authenticator(new Realm("TEST.REALM"), client,
			new Checksum(new byte[] { 9, 8, 7 }, 32771), 123456, new KerberosTime(TIME),
			new EncryptionKey(3, new byte[] { 1, 1, 2, 2, 3, 3, 4, 4 }),
			Integer.valueOf(0x80000001), null);
		byte[] der = a.asn1Encode();
		assertEquals(0x62, der[0] & 0xFF); // [APPLICATION 2]
		Authenticator back = new Authenticator(der);
		assertEquals("TEST.REALM", back.getRealm().toString());
		assertName(client, back.getClient());
		assertEquals(32771, back.getChecksum().getType());
		assertArrayEquals(new byte[] { 9, 8, 7 }, back.getChecksum().getBytes());
		assertEquals(123456, back.getMicroSeconds());
		assertEquals(TIME, back.getTime().getTime());
		assertEquals(3, back.getSubKey().getEType());
		assertArrayEquals(new byte[] { 1, 1, 2, 2, 3, 3, 4, 4 }, back.getSubKey().getBytes());
		// seq-number is a UInt32: 0x80000001 is sent as a positive INTEGER
		assertTrue(HexFormat.of().formatHex(der).contains("a70702050080000001"));
		assertEquals(Integer.valueOf(0x80000001), back.getSeqNumber());
		assertArrayEquals(der, back.asn1Encode());

		// without the optional fields
		back = new Authenticator(new Authenticator(new Realm("R"), client, null, 0,
			new KerberosTime(TIME), null, null, null).asn1Encode());
		assertNull(back.getChecksum());
		assertNull(back.getSubKey());
		assertNull(back.getSeqNumber());
	}

	@Test
	public void asReqRoundTripAndTgsReqOmitsClient() throws Exception {
		PrincipalName client = new PrincipalName(new String[] { "alice" }, PrincipalName.KRB_NT_PRINCIPAL);
		PrincipalName server = ticket().getServer();
		KDCOptions options = new KDCOptions();
		options.set(KDCOptions.FORWARDABLE, true);
		KDCReqBody body = new KDCReqBody(options, client, new Realm("TEST.REALM"), server,
			null, new KerberosTime(TIME), null, 0xCAFEBABE, new int[] { 3, 1 }, null, null,
			new Ticket[] { ticket() });
		ASReq req = new ASReq(new PAData[] { new PAData(2, new byte[] { 5, 6 }) }, body);
		byte[] der = req.asn1Encode();
		assertEquals(0x6A, der[0] & 0xFF); // [APPLICATION 10]
		ASReq back = new ASReq(der);
		assertEquals(5, back.pvno);
		assertEquals(10, back.msgType);
		assertEquals(2, back.pAData[0].getType());
		assertArrayEquals(new byte[] { 5, 6 }, back.pAData[0].getValue());
		KDCReqBody b = back.getRequestBody();
		assertEquals(true, b.kdcOptions.get(KDCOptions.FORWARDABLE));
		assertEquals(false, b.kdcOptions.get(KDCOptions.PROXIABLE));
		assertName(client, b.getClient());
		assertEquals("TEST.REALM", b.crealm.toString());
		assertName(server, b.sname);
		assertNull(b.from);
		assertEquals(TIME, b.till.getTime());
		assertEquals(0xCAFEBABE, b.nonce);
		assertArrayEquals(new int[] { 3, 1 }, b.eType);
		assertArrayEquals(ticket().asn1Encode(), b.additionalTickets[0].asn1Encode());
		assertArrayEquals(der, back.asn1Encode());

		// cname goes in an AS-REQ only
		TGSReq tgs = new TGSReq(null, body);
		TGSReq tgsBack = new TGSReq(tgs.asn1Encode());
		assertEquals(12, tgsBack.msgType);
		assertNull(tgsBack.getRequestBody().getClient());
	}

	@Test
	public void wrongApplicationTagIsAsn1Exception() throws Exception {
		byte[] err = new KRBError(null, null, null, new KerberosTime(TIME), Integer.valueOf(7),
			25, null, null, new Realm("TEST.REALM"), ticket().getServer(), "NEEDED_PREAUTH",
			new byte[] { 1 }).asn1Encode();
		// a KDC's error where a reply is expected: the reply decoders refuse it,
		// and the KRB-ERROR decoder reads it, as KrbAsRep and KrbApReq do
		try {
			new ASRep(new DerValue(err));
			fail("AS-REP decoded a KRB-ERROR");
		} catch (Asn1Exception e) {
		}
		try {
			new APReq(err);
			fail("AP-REQ decoded a KRB-ERROR");
		} catch (Asn1Exception e) {
		}
		KRBError e = new KRBError(err);
		assertEquals(25, e.errorCode);
		assertEquals("NEEDED_PREAUTH", e.eText);
		assertEquals(Integer.valueOf(7), e.suSec);
		assertArrayEquals(new byte[] { 1 }, e.eData);
		try {
			new KRBError(ticket().asn1Encode());
			fail("KRB-ERROR decoded a ticket");
		} catch (Asn1Exception ex) {
		}
	}
}
