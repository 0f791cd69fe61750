package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.crypto.CksumType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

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
		cksumType = Krb5.explicitInteger(encoding.getData(), (byte) 0, false);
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
		return Krb5.typeAndValue((byte) 0, cksumType, checksum);
	}

	public int getType() {
		return cksumType;
	}

	public byte[] getBytes() {
		return checksum;
	}

	/** The number of a checksum type, for debug output. */
	public static String checksumTypeToString(int type) {
		return Integer.toString(type);
	}
}
