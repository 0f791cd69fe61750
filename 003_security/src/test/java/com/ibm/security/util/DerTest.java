/*
 * Checks the DER encoder and decoder. DerOutputStream builds the bytes, DerValue and
 * DerInputStream parse them back, and assertions inspect raw tag and length bytes as well as
 * decoded values. One test nests context-tagged fields in an application tag, one covers single
 * primitives, and one feeds malformed input that must raise IOException.
 */
package com.ibm.security.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import org.junit.Test;

/** DER encoding rules that every Kerberos message rests on. */
public class DerTest {

	/** A SEQUENCE of context-tagged fields written and read back, with short and long lengths. */
	@Test
	public void roundTripOfTaggedSequence() throws IOException {
		// A 300-byte octet string pushes the outer length past 255, which needs the two-byte long
		// form. The final 7 shows that the tail is not lost.
		byte[] big = new byte[300];
		big[299] = 7;
		DerOutputStream fields = new DerOutputStream();
		DerOutputStream temp = new DerOutputStream();
		// -129 needs two bytes in two's complement.
		temp.putInteger(-129);
		// Each field is encoded into its own stream and then wrapped as constructed context tag n,
		// which gives the tag byte 0xA0 plus n.
		fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
		temp = new DerOutputStream();
		temp.putOctetString(big);
		fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
		temp = new DerOutputStream();
		temp.putGeneralString("host/x@R");
		fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), temp);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30), fields);
		byte[] enc = out.toByteArray();

		// [APPLICATION 30] constructed = 0x7E, length 4+1+(4+2+300)+... > 255: long form 0x82
		assertEquals(0x7E, enc[0] & 0xFF);
		assertEquals(0x82, enc[1] & 0xFF);
		// The two length bytes give the content length: the total minus one tag byte and three
		// length bytes.
		assertEquals(enc.length - 4, ((enc[2] & 0xFF) << 8) | (enc[3] & 0xFF));

		DerValue app = new DerValue(enc);
		assertTrue(app.isApplication() && app.isConstructed());
		// Repeated getData calls advance through the same contents, so the three fields come off
		// in order.
		DerValue f0 = app.getData().getDerValue();
		assertEquals(0xA0, f0.getTag() & 0xFF);
		assertEquals(BigInteger.valueOf(-129), f0.getData().getBigInteger());
		// peekByte shows the next tag without consuming it, so f1 is still the field read next.
		assertEquals(0xA1, app.getData().peekByte());
		DerValue f1 = app.getData().getDerValue();
		assertArrayEquals(big, f1.getData().getOctetString());
		// Field 2 wraps a GeneralString, so the value is two getDerValue levels down.
		assertEquals("host/x@R", app.getData().getDerValue().getData().getDerValue().getGeneralString());
		assertEquals(0, app.getData().available());
		// At the end of the contents, peekByte gives -1.
		assertEquals(-1, app.getData().peekByte());
		// Re-encoding the parsed value reproduces the input bytes exactly.
		assertArrayEquals(enc, app.toByteArray());
	}

	/** Minimal two's complement INTEGERs, BIT STRING's unused-bits byte, GeneralizedTime. */
	@Test
	public void primitiveEncodings() throws IOException {
		DerOutputStream out = new DerOutputStream();
		// 128 encodes as 02 02 00 80; the leading zero keeps it positive. 0 encodes as 02 01 00.
		out.putInteger(128);
		out.putInteger(0);
		// This encodes as 03 05 00 40 00 00 00, where the first content byte counts the unused
		// bits.
		out.putUnalignedBitString(new byte[] { 0x40, 0, 0, 0 });
		out.putGeneralizedTime(new Date(1767323045000L));
		assertArrayEquals(new byte[] { 2, 2, 0, (byte) 0x80, 2, 1, 0, 3, 5, 0, 0x40, 0, 0, 0 },
			java.util.Arrays.copyOf(out.toByteArray(), 14));
		DerInputStream in = new DerInputStream(out.toByteArray());
		assertEquals(BigInteger.valueOf(128), in.getBigInteger());
		assertEquals(BigInteger.ZERO, in.getBigInteger());
		assertArrayEquals(new byte[] { 0x40, 0, 0, 0 }, in.getDerValue().getUnalignedBitString());
		DerValue time = in.getDerValue();
		// Offset 2 skips the tag and length bytes, and 15 characters cover the YYYYMMDDHHMMSSZ
		// text.
		assertEquals("20260102030405Z", new String(time.toByteArray(), 2, 15, "US-ASCII"));
		assertEquals(1767323045000L, time.getGeneralizedTime().getTime());
		// fractional seconds from other implementations are read
		out = new DerOutputStream();
		out.write(DerValue.tag_GeneralizedTime, "20260102030405.25Z".getBytes("US-ASCII"));
		// The .25 fraction adds 250 ms to the same instant.
		assertEquals(1767323045250L, new DerValue(out.toByteArray()).getGeneralizedTime().getTime());
		// The bytes are a SEQUENCE holding INTEGER 5 and a one-byte OCTET STRING, read as two
		// values.
		DerValue[] seq = new DerInputStream(new byte[] { 0x30, 6, 2, 1, 5, 4, 1, 9 }).getSequence(2);
		assertEquals(2, seq.length);
		assertEquals(5, seq[0].getBigInteger().intValue());
		assertFalse(seq[1].isConstructed());
	}

	/** Indefinite lengths, short data and a wrong tag are refused. */
	@Test
	public void malformedInputIsRefused() {
		// The cases are: indefinite length 0x80, a length of 5 with only two bytes present, long
		// form 0x82 with one length byte, and empty input.
		byte[][] bad = { { 0x30, (byte) 0x80, 0, 0 }, { 0x04, 5, 1, 2 }, { 0x04, (byte) 0x82, 1 }, {} };
		for (int i = 0; i < bad.length; i++) {
			try {
				new DerValue(bad[i]);
				fail("accepted case " + i);
			} catch (IOException expected) {
			}
		}
		try {
			// Tag 0x04 is not INTEGER, so getBigInteger must refuse it.
			new DerValue(new byte[] { 0x04, 1, 1 }).getBigInteger();
			fail("OCTET STRING read as INTEGER");
		} catch (IOException expected) {
		}
	}
}
