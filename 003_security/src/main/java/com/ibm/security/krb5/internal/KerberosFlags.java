package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A set of numbered flags encoded as a BIT STRING (RFC 4120 KerberosFlags):
 * bit 0 is the most significant bit of the first byte. At least 32 bits are sent.
 */
public class KerberosFlags {

	private boolean[] bits;

	protected KerberosFlags(int length) {
		bits = new boolean[length];
	}

	protected KerberosFlags(boolean[] flags) {
		bits = (boolean[]) flags.clone();
	}

	/** Flags from the bytes of a BIT STRING, most significant bit first. */
	protected KerberosFlags(byte[] data) {
		bits = new boolean[data.length * 8];
		for (int i = 0; i < bits.length; i++)
			bits[i] = (data[i / 8] & (0x80 >>> (i % 8))) != 0;
	}

	protected KerberosFlags(DerValue encoding) throws Asn1Exception, IOException {
		this(bitString(encoding));
	}

	private static byte[] bitString(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_BitString)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		return encoding.getUnalignedBitString();
	}

	/** The flag; false for a bit past the end. */
	public boolean get(int i) {
		return i >= 0 && i < bits.length && bits[i];
	}

	public void set(int i, boolean value) {
		if (i >= bits.length) {
			boolean[] more = new boolean[i + 1];
			System.arraycopy(bits, 0, more, 0, bits.length);
			bits = more;
		}
		bits[i] = value;
	}

	public boolean[] toBooleanArray() {
		return (boolean[]) bits.clone();
	}

	public byte[] asn1Encode() throws IOException {
		byte[] data = new byte[(Math.max(bits.length, 32) + 7) / 8];
		for (int i = 0; i < bits.length; i++)
			if (bits[i])
				data[i / 8] |= 0x80 >>> (i % 8);
		DerOutputStream out = new DerOutputStream();
		out.putUnalignedBitString(data);
		return out.toByteArray();
	}
}
