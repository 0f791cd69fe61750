package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes DER values (definite lengths) into a growing buffer.
 */
public class DerOutputStream extends ByteArrayOutputStream {

	public DerOutputStream() {
	}

	/** Writes a value with the given tag around the contents of another stream. */
	public void write(byte tag, DerOutputStream out) throws IOException {
		write(tag, out.toByteArray());
	}

	/** Writes a value from its tag and contents. */
	public void write(byte tag, byte[] value) throws IOException {
		write(tag);
		DerValue.writeLength(this, value.length);
		write(value, 0, value.length);
	}

	public void putInteger(int i) throws IOException {
		putInteger(BigInteger.valueOf(i));
	}

	public void putInteger(BigInteger i) throws IOException {
		write(DerValue.tag_Integer, i.toByteArray());
	}

	public void putOctetString(byte[] octets) throws IOException {
		write(DerValue.tag_OctetString, octets);
	}

	public void putGeneralString(String s) throws IOException {
		write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes a GeneralizedTime in UTC, whole seconds ("YYYYMMDDHHMMSSZ"). */
	public void putGeneralizedTime(Date d) throws IOException {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		write(DerValue.tag_GeneralizedTime, f.format(d).getBytes(StandardCharsets.US_ASCII));
	}

	/** Writes a BIT STRING of whole bytes (no unused bits). */
	public void putUnalignedBitString(byte[] bits) throws IOException {
		byte[] v = new byte[bits.length + 1];
		System.arraycopy(bits, 0, v, 1, bits.length);
		write(DerValue.tag_BitString, v);
	}
}
