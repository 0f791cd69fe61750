package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Reads DER values one after the other from a buffer.
 */
public class DerInputStream {

	private final byte[] buf;

	private int pos;

	public DerInputStream(byte[] data) {
		buf = data;
	}

	/** Reads the next value. */
	public DerValue getDerValue() throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(buf, pos, buf.length - pos);
		DerValue v = new DerValue(in);
		pos = buf.length - in.available();
		return v;
	}

	/**
	 * Reads a SEQUENCE and returns its elements.
	 * @param startLen the number of elements expected, a hint only
	 */
	public DerValue[] getSequence(int startLen) throws IOException {
		DerValue seq = getDerValue();
		if (seq.tag != DerValue.tag_Sequence)
			throw new IOException("DER input: not a SEQUENCE");
		ArrayList<DerValue> list = new ArrayList<DerValue>(Math.max(startLen, 1));
		while (seq.data.available() > 0)
			list.add(seq.data.getDerValue());
		return list.toArray(new DerValue[list.size()]);
	}

	/** The next byte, without reading it; -1 at the end. */
	public int peekByte() throws IOException {
		return pos < buf.length ? buf[pos] & 0xFF : -1;
	}

	public int available() throws IOException {
		return buf.length - pos;
	}

	public BigInteger getBigInteger() throws IOException {
		return getDerValue().getBigInteger();
	}

	public byte[] getOctetString() throws IOException {
		return getDerValue().getOctetString();
	}
}
