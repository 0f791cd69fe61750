/*
 * Unit tests of the Kerberos base types with no KDC involved. Encodings are decoded by Apache
 * Kerby's classes, and Kerby's encodings by this package's, so both directions of each ASN.1 form
 * are checked against a separate implementation. It also checks principal-name parsing, escaping
 * and salts, time rules, and flag bit numbering.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.type.base.NameType;
import org.apache.kerby.kerberos.kerb.type.ticket.TicketFlag;
import org.junit.Test;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * The Kerberos base types: string form of names, ASN.1 checked against an
 * independent implementation (Apache Kerby), times and flag bit order.
 */
public class KrbTypesTest {

	@Test
	public void principalNameStringForm() throws Exception {
		PrincipalName p = new PrincipalName("host/www.example.com@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_HST);
		assertArrayEquals(new String[] { "host", "www.example.com" }, p.getNameStrings());
		assertEquals("EXAMPLE.COM", p.getRealmString());
		assertEquals("EXAMPLE.COMhostwww.example.com", p.getSalt());
		assertEquals("host/www.example.com@EXAMPLE.COM", p.toString());

		// In Java source this is a\/b\@c@R: the escaped slash and at sign stay inside one
		// component, and only the last unescaped @ splits off the realm.
		PrincipalName esc = new PrincipalName("a\\/b\\@c@R");
		assertArrayEquals(new String[] { "a/b@c" }, esc.getNameStrings());
		assertEquals("R", esc.getRealm().toString());
		// toString escapes them again, so the string form survives a round trip.
		assertEquals("a\\/b\\@c@R", esc.toString());

		PrincipalName bare = new PrincipalName("host/www.example.com");
		assertNull(bare.getRealm());
		// With no realm on one side, match still succeeds while equals fails; once the realm is
		// set, the two are equal.
		assertTrue(bare.match(p));
		assertFalse(bare.equals(p));
		bare.setRealm("EXAMPLE.COM");
		assertEquals(p, bare);
		// Two realms that are both set and differ break a match.
		assertFalse(p.match(new PrincipalName("host/www.example.com@OTHER")));
	}

	@Test
	public void principalNameAsn1MatchesKerby() throws Exception {
		// Name type 2 decodes in Kerby as NT_SRV_INST.
		PrincipalName p = new PrincipalName(new String[] { "krbtgt", "EXAMPLE.COM" }, 2);
		org.apache.kerby.kerberos.kerb.type.base.PrincipalName k = new org.apache.kerby.kerberos.kerb.type.base.PrincipalName();
		k.decode(p.asn1Encode());
		assertEquals(NameType.NT_SRV_INST, k.getNameType());
		assertEquals(Arrays.asList("krbtgt", "EXAMPLE.COM"), k.getNameStrings());

		byte[] fromKerby = new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("HTTP/h.example.com",
			NameType.NT_SRV_HST).encode();
		PrincipalName back = new PrincipalName(new DerValue(fromKerby));
		assertEquals(PrincipalName.KRB_NT_SRV_HST, back.getNameType());
		assertEquals("HTTP/h.example.com", back.toString());

		try {
			// A Realm encodes as a GeneralString, not the SEQUENCE a PrincipalName needs, so the
			// constructor rejects the tag.
			new PrincipalName(new DerValue(new Realm("R").asn1Encode()));
			fail("a GeneralString decoded as PrincipalName");
		} catch (Asn1Exception e) {
			assertEquals(Krb5.ASN1_BAD_ID, e.returnCode());
		}
	}

	/** Whole seconds on the wire; the microseconds travel beside the time. */
	@Test
	public void kerberosTimeRules() throws Exception {
		long t = 1767323045678L; // 2026-01-02 03:04:05.678 UTC
		KerberosTime kt = new KerberosTime(t);
		byte[] enc = kt.asn1Encode();
		// Skipping the tag byte and the length byte leaves the GeneralizedTime text, which has
		// whole seconds only and no fraction.
		assertEquals("20260102030405Z", new String(enc, 2, enc.length - 2, "US-ASCII"));
		org.apache.kerby.kerberos.kerb.type.KerberosTime k = new org.apache.kerby.kerberos.kerb.type.KerberosTime();
		k.decode(enc);
		// Both decoders lose the 678 ms.
		assertEquals(1767323045000L, k.getTime());
		KerberosTime back = new KerberosTime(new DerValue(enc));
		assertEquals(1767323045000L, back.getTime());
		// The dropped milliseconds stay in the object as microseconds: 678 ms × 1000 = 678000.
		assertEquals(678000, kt.getMicroSeconds());

		back.setMicroSeconds(678123);
		assertEquals(678123, back.getMicroSeconds());
		// Setting 678123 µs adds 678 whole ms back to the seconds, which gives t again; the
		// leftover 123 µs exist only in the microsecond field.
		assertEquals(t, back.getTime());
		// equals compares microseconds too, so 678123 and 678000 differ until kt gets the same
		// value.
		assertFalse(back.equals(kt));
		kt.setMicroSeconds(678123);
		assertEquals(back, kt);

		assertEquals(0, new KerberosTime().getTime());
		// These two lines pin the skew limit between 299 s and 301 s.
		assertTrue(new KerberosTime(t + 301000).greaterThanWRTClockSkew(kt));
		assertFalse(new KerberosTime(t + 299000).greaterThanWRTClockSkew(kt));
		assertTrue(new KerberosTime(true).inClockSkew());
		// kt is a fixed instant, not the current time, so it falls outside the skew window around
		// now.
		assertFalse(kt.inClockSkew());
	}

	/** Bit 0 is the top bit of the first byte; 32 bits at least. */
	@Test
	public void flagsBitOrder() throws Exception {
		TicketFlags f = new TicketFlags(new boolean[32]);
		f.set(1, true);
		f.set(8, true);
		byte[] enc = f.asn1Encode();
		// BIT STRING tag 3, length 5, 0 unused bits, then 32 bits: bit 1 is 0x40 of the first byte
		// and bit 8 is 0x80 of the second.
		assertArrayEquals(new byte[] { 3, 5, 0, 0x40, (byte) 0x80, 0, 0 }, enc);
		org.apache.kerby.kerberos.kerb.type.ticket.TicketFlags k = new org.apache.kerby.kerberos.kerb.type.ticket.TicketFlags();
		k.decode(enc);
		// Kerby reads bits 1 and 8 as FORWARDABLE and RENEWABLE, which confirms the numbering.
		assertTrue(k.isFlagSet(TicketFlag.FORWARDABLE) && k.isFlagSet(TicketFlag.RENEWABLE));
		assertFalse(k.isFlagSet(TicketFlag.FORWARDED));

		TicketFlags back = new TicketFlags(new DerValue(enc));
		// Bit 40 lies past the 32 encoded bits and reads as false rather than failing.
		assertTrue(back.get(1) && back.get(8) && !back.get(2) && !back.get(40));
		assertEquals("FR", back.toString());
		// APOptions with bit 2 gives 0x20 in the first byte.
		assertArrayEquals(new byte[] { 3, 5, 0, 0x20, 0, 0, 0 }, new APOptions(2).asn1Encode());

		LoginOptions want = new LoginOptions();
		want.set(KDCOptions.FORWARDABLE, true);
		// match needs every flag set in want to be set in back; the flags back has beyond that do
		// no harm.
		assertTrue(back.match(want));
		want.set(KDCOptions.PROXIABLE, true);
		// PROXIABLE is not among back's flags, so the match fails.
		assertFalse(back.match(want));
	}

	/** Context-tagged fields read back through parse; an absent optional field is null. */
	@Test
	public void fieldsThroughParse() throws Exception {
		HostAddresses addrs = new HostAddresses(new InetAddress[] { InetAddress.getByName("127.0.0.1") });
		EncryptionKey key = new EncryptionKey(3, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		DerOutputStream fields = new DerOutputStream();
		// The fields are built by hand as a SEQUENCE of context tags [0], [1] and [3], leaving [2]
		// and [4] absent.
		fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), new Realm("EXAMPLE.COM").asn1Encode());
		fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), key.asn1Encode());
		fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), addrs.asn1Encode());
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_Sequence, fields);

		// All parse calls read one after another from the same stream, so their order must follow
		// the tags.
		DerInputStream in = new DerValue(seq.toByteArray()).getData();
		assertEquals("EXAMPLE.COM", Realm.parse(in, (byte) 0, false).toString());
		EncryptionKey k = EncryptionKey.parse(in, (byte) 1, false);
		assertEquals(3, k.getEType());
		assertArrayEquals(key.getBytes(), k.getBytes());
		// An optional field whose tag is absent returns null and consumes nothing, so [3] is still
		// read next.
		assertNull(Checksum.parse(in, (byte) 2, true));
		HostAddresses a = HostAddresses.parse(in, (byte) 3, false);
		// Address type 2 is IPv4, so the four raw bytes match the InetAddress given at
		// construction.
		assertTrue(a.inList(new HostAddress(2, new byte[] { 127, 0, 0, 1 })));
		assertEquals(InetAddress.getByName("127.0.0.1"), a.getInetAddresses()[0]);
		assertNull(TicketFlags.parse(in, (byte) 4, true));
		try {
			// A fresh stream starts at [0], and a non-optional parse that expects [1] throws
			// instead of skipping ahead.
			Realm.parse(new DerValue(seq.toByteArray()).getData(), (byte) 1, false);
			fail("field [0] read as [1]");
		} catch (Asn1Exception e) {
			assertEquals(Krb5.ASN1_BAD_ID, e.returnCode());
		}
	}
}
