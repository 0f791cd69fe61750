package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Local error codes of the ASN.1 decoding of the Kerberos types, and the
 * steps of their encoding and decoding that they share.
 */
public class Krb5 {

	/** An identifier (tag) that is not the one the field has. */
	public static final int ASN1_BAD_ID = 1001;

	/** A field that must be there is missing. */
	public static final int ASN1_MISSING_FIELD = 1002;

	/**
	 * Reads the field [explicitTag] at the head of data and returns the value
	 * inside its tag; null when the field is optional and not there.
	 */
	public static DerValue explicitValue(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		if (optional && (data.peekByte() & 0x1F) != explicitTag)
			return null;
		DerValue sub = data.getDerValue();
		if ((sub.getTag() & 0x1F) != explicitTag)
			throw new Asn1Exception(ASN1_BAD_ID);
		return sub.getData().getDerValue();
	}

	/**
	 * Reads the field [explicitTag] INTEGER at the head of data; null when the
	 * field is optional and not there.
	 */
	public static Integer explicitInteger(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		DerValue der = explicitValue(data, explicitTag, optional);
		return der == null ? null : Integer.valueOf(der.getBigInteger().intValue());
	}

	/**
	 * Checks that encoding is [APPLICATION tag] SEQUENCE and returns the
	 * fields of the SEQUENCE.
	 */
	public static DerInputStream applicationData(DerValue encoding, int tag)
		throws Asn1Exception, IOException {
		if ((encoding.getTag() & (byte)0x1F) != tag || !encoding.isApplication()
				|| !encoding.isConstructed())
			throw new Asn1Exception(ASN1_BAD_ID);
		DerValue der = encoding.getData().getDerValue();
		if (der.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(ASN1_BAD_ID);
		return der.getData();
	}

	/**
	 * Checks that encoding is a message [APPLICATION msgType] SEQUENCE whose
	 * pvno [0] is followed by msg-type [1] msgType, and returns the fields after them.
	 */
	public static DerInputStream messageData(DerValue encoding, int msgType)
		throws Asn1Exception, IOException {
		DerInputStream data = applicationData(encoding, msgType);
		explicitInteger(data, (byte)0x00, false);
		if (explicitInteger(data, (byte)0x01, false) != msgType)
			throw new Asn1Exception(ASN1_BAD_ID);
		return data;
	}

	/** Writes pvno [0] 5 and msg-type [1] msgType, the head of every message. */
	public static void putMessageHeader(DerOutputStream out, int msgType) throws IOException {
		putExplicitInteger(out, (byte)0x00, 5);
		putExplicitInteger(out, (byte)0x01, msgType);
	}

	/** Writes the field [explicitTag] INTEGER value to out. */
	public static void putExplicitInteger(DerOutputStream out, byte explicitTag, long value)
		throws IOException {
		DerOutputStream temp = new DerOutputStream();
		temp.putInteger(BigInteger.valueOf(value));
		out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, explicitTag), temp);
	}

	/** Returns the encoding of SEQUENCE { [firstTag] INTEGER type, [firstTag + 1] OCTET STRING value }. */
	public static byte[] typeAndValue(byte firstTag, int type, byte[] value) throws IOException {
		DerOutputStream bytes = new DerOutputStream();
		putExplicitInteger(bytes, firstTag, type);
		DerOutputStream temp = new DerOutputStream();
		temp.putOctetString(value);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) (firstTag + 1)), temp);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, bytes);
		return out.toByteArray();
	}

	/** Returns the encoding of [APPLICATION tag] SEQUENCE { fields }. */
	public static byte[] applicationEncoding(int tag, DerOutputStream fields) throws IOException {
		DerOutputStream temp = new DerOutputStream();
		temp.write(DerValue.tag_Sequence, fields);
		DerOutputStream bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte)tag), temp);
		return bytes.toByteArray();
	}
}
