package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.crypto.CksumType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * A Kerberos checksum (RFC 4120 Checksum), computed over data by the
 * checksum type (RFC 3961 numbers) or taken as it is.
 */
public class Checksum {

	/** rsa-md5, the type used when no other is asked for. */
	public static final int CKSUMTYPE_DEFAULT = 7;

	private int cksumType;

	private byte[] checksum;

	/** A checksum whose value is given as it is (e.g. the GSS-API 0x8003 checksum). */
	public Checksum(byte[] checksum, int type) {
		this.checksum = checksum;
		cksumType = type;
	}

	/** An unkeyed checksum of data. */
	public Checksum(int type, byte[] data) throws KdcErrException, KrbCryptoException {
		cksumType = type;
		checksum = CksumType.forCksumType(type).calculateChecksum(data);
	}

	/** A keyed checksum of data for a type that uses no key usage. */
	public Checksum(int type, byte[] data, EncryptionKey key) throws KdcErrException, KrbCryptoException {
		this(type, data, key, 0);
	}

	/** A keyed checksum of data with the key usage number of RFC 4120. */
	public Checksum(int type, byte[] data, EncryptionKey key, int usage)
		throws KdcErrException, KrbCryptoException {
		cksumType = type;
		checksum = CksumType.forCksumType(type).calculateKeyedChecksum(data, key.getBytes(), usage);
	}

	public Checksum(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		cksumType = Krb5.explicitValue(encoding.getData(), (byte) 0, false).getBigInteger().intValue();
		checksum = Krb5.explicitValue(encoding.getData(), (byte) 1, false).getOctetString();
		if (encoding.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public static Checksum parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new Checksum(der);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		DerOutputStream temp = new DerOutputStream();
		temp.putInteger(BigInteger.valueOf(cksumType));
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
		temp = new DerOutputStream();
		temp.putOctetString(checksum);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, bytes);
		return out.toByteArray();
	}

	public int getType() {
		return cksumType;
	}

	public byte[] getBytes() {
		return checksum;
	}

	/** The RFC 3961 name of a checksum type, or its number. */
	public static String checksumTypeToString(int type) {
		switch (type) {
		case 1: return "CRC32";
		case 2: return "rsa-md4";
		case 3: return "rsa-md4-des";
		case 4: return "des-mac";
		case 5: return "des-mac-k";
		case 6: return "rsa-md4-des-k";
		case 7: return "rsa-md5";
		case 8: return "rsa-md5-des";
		case 12: return "hmac-sha1-des3-kd";
		case -138: return "hmac-md5";
		default: return Integer.toString(type);
		}
	}
}
