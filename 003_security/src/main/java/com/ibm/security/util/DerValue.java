/*
 * Decodes and encodes one DER value. The stream constructor reads a one-byte tag, then a definite
 * length through readLength, then that many content bytes, and wraps the contents in a
 * DerInputStream so that the elements of a constructed value can be read one after another. The
 * typed getters check the tag before they interpret the contents. toByteArray rebuilds the
 * encoding with writeLength, which DerOutputStream also uses for every value it writes.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One DER encoded value (tag, definite length, contents), as X.690 defines it.
 * The contents of a constructed value are read through {@link #data}.
 */
public class DerValue {

	public static final byte tag_Integer = 0x02;
	public static final byte tag_BitString = 0x03;
	public static final byte tag_OctetString = 0x04;
	public static final byte tag_GeneralString = 0x1B;
	public static final byte tag_GeneralizedTime = 0x18;
	public static final byte tag_Sequence = 0x30;
	/**
	 * DER gives SEQUENCE and SEQUENCE OF the same universal tag, so both constants are 0x30.
	 */
	public static final byte tag_SequenceOf = 0x30;

	public static final byte TAG_APPLICATION = 0x40;
	public static final byte TAG_CONTEXT = (byte) 0x80;

	public byte tag;

	/** The contents, as a stream. */
	public DerInputStream data;

	private final byte[] value;

	/**
	 * Decodes the first DER value of an encoding.
	 */
	public DerValue(byte[] encoding) throws IOException {
		this(new java.io.ByteArrayInputStream(encoding));
	}

	/**
	 * Reads one DER value from a stream.
	 */
	public DerValue(InputStream in) throws IOException {
		int t = in.read();
		if (t < 0)
			throw new EOFException("DER value: no data");
		// Low five bits all set mean the tag number goes on in later bytes, so only tag numbers 0
		// to 30 are accepted.
		if ((t & 0x1F) == 0x1F)
			throw new IOException("DER value: multi-byte tag not supported");
		tag = (byte) t;
		int len = readLength(in);
		value = new byte[len];
		int off = 0;
		// A read may return fewer bytes than asked for, so this loops until len bytes are in. A
		// stream that ends early raises EOFException instead of leaving zeros.
		while (off < len) {
			int n = in.read(value, off, len - off);
			if (n < 0)
				throw new EOFException("DER value: short contents");
			off += n;
		}
		data = new DerInputStream(value);
	}

	public static int readLength(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException("DER value: no length");
		if (b < 0x80)
			return b;
		// Long form: the low seven bits count the length bytes that follow. For example, 0x82 0x01
		// 0x2C gives n = 2 and len = 0x012C = 300.
		int n = b & 0x7F;
		if (n == 0)
			throw new IOException("DER value: indefinite length not allowed");
		if (n > 4)
			throw new IOException("DER value: length too long");
		int len = 0;
		for (int i = 0; i < n; i++) {
			b = in.read();
			if (b < 0)
				throw new EOFException("DER value: short length");
			len = (len << 8) | b;
		}
		// With four length bytes, a first byte of 0x80 or more shifts into the sign bit and makes
		// len negative.
		if (len < 0)
			throw new IOException("DER value: negative length");
		return len;
	}

	public static void writeLength(ByteArrayOutputStream out, int len) {
		if (len < 0x80) {
			out.write(len);
			return;
		}
		// Picks the fewest length bytes. For 300, n = 2 and the output is 0x82 0x01 0x2C;
		// out.write keeps only the low 8 bits of each shifted value.
		int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
		out.write(0x80 | n);
		for (int i = n - 1; i >= 0; i--)
			out.write(len >>> (8 * i));
	}

	public static byte createTag(byte tagClass, boolean constructed, byte number) {
		// The number must fit the low five bits. For example, context-specific [1] constructed is
		// 0x80 | 0x20 | 1 = 0xA1.
		return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
	}

	public byte getTag() {
		return tag;
	}

	public DerInputStream getData() {
		return data;
	}

	public boolean isConstructed() {
		return (tag & 0x20) != 0;
	}

	public boolean isApplication() {
		// 0xC0 masks both class bits; 01 is the application class.
		return (tag & 0xC0) == 0x40;
	}

	private void expect(byte t, String what) throws IOException {
		if (tag != t)
			throw new IOException("DER value: not " + what + ", tag 0x" + Integer.toHexString(tag & 0xFF));
	}

	public BigInteger getBigInteger() throws IOException {
		expect(tag_Integer, "an INTEGER");
		if (value.length == 0)
			throw new IOException("DER value: empty INTEGER");
		return new BigInteger(value);
	}

	public byte[] getOctetString() throws IOException {
		expect(tag_OctetString, "an OCTET STRING");
		// Returns a copy, so the caller cannot change the bytes that data also reads.
		return value.clone();
	}

	public String getGeneralString() throws IOException {
		expect(tag_GeneralString, "a GeneralString");
		return new String(value, StandardCharsets.UTF_8);
	}

	/**
	 * The bytes of a BIT STRING, without its leading unused-bits byte.
	 */
	public byte[] getUnalignedBitString() throws IOException {
		expect(tag_BitString, "a BIT STRING");
		if (value.length == 0)
			throw new IOException("DER value: empty BIT STRING");
		// The first content byte counts the unused bits; it is dropped, not applied.
		byte[] bits = new byte[value.length - 1];
		System.arraycopy(value, 1, bits, 0, bits.length);
		return bits;
	}

	/**
	 * A GeneralizedTime in UTC ("YYYYMMDDHHMMSS[.fff]Z").
	 */
	public Date getGeneralizedTime() throws IOException {
		expect(tag_GeneralizedTime, "a GeneralizedTime");
		String s = new String(value, StandardCharsets.US_ASCII);
		if (s.length() < 15 || !s.endsWith("Z"))
			throw new IOException("DER value: bad GeneralizedTime " + s);
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		f.setLenient(false);
		try {
			long t = f.parse(s.substring(0, 14)).getTime();
			if (s.length() > 15 && s.charAt(14) == '.') {
				// The digits between the dot and the Z are padded or cut to three and added as
				// milliseconds. For example, ".5" gives 500 and ".12345" gives 123.
				String frac = (s.substring(15, s.length() - 1) + "000").substring(0, 3);
				t += Integer.parseInt(frac);
			}
			return new Date(t);
		} catch (ParseException | NumberFormatException e) {
			throw new IOException("DER value: bad GeneralizedTime " + s);
		}
	}

	/** The whole encoding: tag, length and contents. */
	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 6);
		out.write(tag);
		writeLength(out, value.length);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}
}
