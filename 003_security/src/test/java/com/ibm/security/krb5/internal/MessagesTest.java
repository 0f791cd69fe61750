/*
 * Checks Kerberos message encoding against Kerby in both directions. kerbyTicket has Kerby encode
 * a ticket, which this package's Ticket decodes and re-encodes to the same bytes. The tests encode
 * requests with this package and decode them with Kerby's AsReq and TgsReq. Authenticator and
 * KRB-ERROR are checked against this package's own decoders. All times use the fixed TIME, so the
 * checks do not depend on the clock.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.util.Arrays;
import java.util.HexFormat;

import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.NameType;
import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcOption;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;
import org.apache.kerby.kerberos.kerb.type.kdc.TgsReq;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataEntry;
import org.junit.Test;

/**
 * DER round trips of the Kerberos messages (RFC 4120): encode, decode,
 * compare the fields, and encode again to the same bytes; the requests,
 * which this code only sends, are read back with Kerby's decoders.
 */
public class MessagesTest {

	/**
	 * A whole number of seconds in milliseconds since the epoch; the tests expect it back
	 * unchanged from getTime.
	 */
	private static final long TIME = 1700000000000L;

	/** A ticket for the service name (components split at '/') as Kerby encodes it. */
	public static byte[] kerbyTicket(String realm, String name) throws Exception {
		// Kerby's Ticket is written out in full because this package has its own Ticket class.
		org.apache.kerby.kerberos.kerb.type.ticket.Ticket t = new org.apache.kerby.kerberos.kerb.type.ticket.Ticket();
		t.setRealm(realm);
		// NT_SRV_INST is set here so that ticketRoundTrip can check KRB_NT_SRV_INST on the decoded
		// name.
		t.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(name, NameType.NT_SRV_INST));
		EncryptedData ed = new EncryptedData();
		ed.setEType(EncryptionType.DES_CBC_MD5);
		ed.setKvno(2);
		// Eight arbitrary bytes: nothing decrypts them, the tests only compare them.
		ed.setCipher(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		t.setEncryptedEncPart(ed);
		return t.encode();
	}

	/**
	 * Each call decodes a fresh ticket; its server name is reused as the request's sname and the
	 * error's server.
	 */
	private static Ticket ticket() throws Exception {
		return new Ticket(kerbyTicket("TEST.REALM", "krbtgt/TEST.REALM"));
	}

	/**
	 * Names are compared by components and type only; a name decoded from a ticket carries no
	 * realm of its own.
	 */
	private static void assertName(PrincipalName expected, PrincipalName actual) {
		assertArrayEquals(expected.getNameStrings(), actual.getNameStrings());
		assertEquals(expected.getNameType(), actual.getNameType());
	}

	@Test
	public void ticketRoundTrip() throws Exception {
		byte[] der = kerbyTicket("TEST.REALM", "krbtgt/TEST.REALM");
		Ticket back = new Ticket(der);
		assertEquals("TEST.REALM", back.getRealm().toString());
		assertArrayEquals(new String[] { "krbtgt", "TEST.REALM" }, back.getServer().getNameStrings());
		assertEquals(PrincipalName.KRB_NT_SRV_INST, back.getServer().getNameType());
		// The realm is kept in the ticket's realm field, so the decoded server name has none.
		assertNull(back.getServer().getRealm());
		assertEquals(3, back.getEncryptedPart().getEType());
		assertEquals(Integer.valueOf(2), back.getEncryptedPart().getKeyVersionNumber());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, back.getEncryptedPart().getBytes());
		// Re-encoding to identical bytes shows that no field was lost, reordered or encoded
		// differently.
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
		// The high bit survives decoding, so the unsigned value is held in a signed Integer with
		// the same bits.
		assertEquals(Integer.valueOf(0x80000001), back.getSeqNumber());
		assertArrayEquals(der, back.asn1Encode());

		// without the optional fields
		back = new Authenticator(new Authenticator(new Realm("R"), client, null, 0,
			new KerberosTime(TIME), null, null, null).asn1Encode());
		// With these fields null, the encoder omits them and the decoder gives null back, not
		// empty values.
		assertNull(back.getChecksum());
		assertNull(back.getSubKey());
		assertNull(back.getSeqNumber());
	}

	@Test
	public void asReqAsKerbyReadsItAndTgsReqOmitsClient() throws Exception {
		PrincipalName client = new PrincipalName(new String[] { "alice" }, PrincipalName.KRB_NT_PRINCIPAL);
		PrincipalName server = ticket().getServer();
		KDCOptions options = new KDCOptions();
		options.set(KDCOptions.FORWARDABLE, true);
		// The nonce 0xCAFEBABE is negative as an int, and the etypes are given in order 3, 1, so
		// both value range and order are checked on Kerby's side.
		KDCReqBody body = new KDCReqBody(options, client, new Realm("TEST.REALM"), server,
			null, new KerberosTime(TIME), null, 0xCAFEBABE, new int[] { 3, 1 }, null, null,
			new Ticket[] { ticket() });
		AsReq back = new AsReq();
		// One PA-DATA entry of type 2 with value {5, 6} is encoded with the body and decoded by
		// Kerby.
		back.decode(new ASReq(new PAData[] { new PAData(2, new byte[] { 5, 6 }) }, body).asn1Encode());
		assertEquals(5, back.getPvno());
		// 10 is the AS-REQ message type of RFC 4120; 12 below is TGS-REQ.
		assertEquals(10, back.getMsgType().getValue());
		PaDataEntry pa = back.getPaData().getElements().get(0);
		assertEquals(2, pa.getPaDataType().getValue());
		assertArrayEquals(new byte[] { 5, 6 }, pa.getPaDataValue());
		KdcReqBody b = back.getReqBody();
		assertTrue(b.getKdcOptions().isFlagSet(KdcOption.FORWARDABLE));
		assertFalse(b.getKdcOptions().isFlagSet(KdcOption.PROXIABLE));
		assertEquals("alice", b.getCname().getName());
		assertEquals("TEST.REALM", b.getRealm());
		// Kerby rejoins the two components of the decoded sname with a slash.
		assertEquals("krbtgt/TEST.REALM", b.getSname().getName());
		assertNull(b.getFrom());
		assertEquals(TIME, b.getTill().getTime());
		assertEquals(0xCAFEBABE, b.getNonce());
		// Both etypes come back in the order they were given.
		assertEquals(Arrays.asList(EncryptionType.DES_CBC_MD5, EncryptionType.DES_CBC_CRC), b.getEtypes());
		assertArrayEquals(ticket().asn1Encode(), b.getAdditionalTickets().getElements().get(0).encode());

		// cname goes in an AS-REQ only
		TgsReq tgs = new TgsReq();
		// The same body is reused; the TGS-REQ encoding leaves out its client name, which Kerby
		// then reads as null.
		tgs.decode(new TGSReq(null, body).asn1Encode());
		assertEquals(12, tgs.getMsgType().getValue());
		assertNull(tgs.getReqBody().getCname());
	}

	@Test
	public void wrongApplicationTagIsAsn1Exception() throws Exception {
		// Built with error code 25, a suSec of 7, an e-text and one byte of e-data, which the
		// KRB-ERROR decoder must give back.
		byte[] err = new KRBError(null, null, null, new KerberosTime(TIME), Integer.valueOf(7),
			25, null, null, new Realm("TEST.REALM"), ticket().getServer(), "NEEDED_PREAUTH",
			new byte[] { 1 }).asn1Encode();
		// a KDC's error where a reply is expected: the reply decoders refuse it,
		// and the KRB-ERROR decoder reads it, as KrbAsRep and KrbApReq do
		try {
			// ASRep takes a DerValue while APReq takes raw bytes, so both entry points are tried.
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
			// The KRB-ERROR decoder checks the application tag as well, so a ticket's bytes are
			// refused.
			new KRBError(ticket().asn1Encode());
			fail("KRB-ERROR decoded a ticket");
		} catch (Asn1Exception ex) {
		}
	}
}
