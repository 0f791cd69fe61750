package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos key (RFC 4120 EncryptionKey) with its key version number.
 * Keys made from a password are derived by the string-to-key function of
 * their encryption type.
 */
public class EncryptionKey {

	private int keyType;

	private byte[] keyValue;

	private Integer kvno;

	public EncryptionKey(int keyType, byte[] keyValue) {
		this(keyValue, keyType, null);
	}

	public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
		if (keyValue == null)
			throw new IllegalArgumentException("no key value");
		this.keyValue = (byte[]) keyValue.clone();
		this.keyType = keyType;
		this.kvno = kvno;
	}

	public EncryptionKey(EncryptionKey key) {
		this(key.keyValue, key.keyType, key.kvno);
	}

	/**
	 * A key of the given encryption type derived from a password and salt.
	 */
	public EncryptionKey(String password, String salt, int eType) throws KrbCryptoException {
		try {
			keyValue = EncryptionType.stringToKey(password, salt, eType);
		} catch (KdcErrException e) {
			throw new KrbCryptoException(e.getMessage(), true);
		}
		keyType = eType;
	}

	/**
	 * A des-cbc-md5 key derived from a password and salt.
	 */
	public EncryptionKey(String password, String salt) throws KrbCryptoException {
		this(password, salt, EncryptedData.ETYPE_DES_CBC_MD5);
	}

	/**
	 * A des-cbc-md5 key derived from a password with no salt.
	 */
	public EncryptionKey(String password) throws KrbCryptoException {
		this(password, "");
	}

	public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		keyType = Krb5.explicitInteger(encoding.getData(), (byte) 0, false);
		keyValue = Krb5.explicitValue(encoding.getData(), (byte) 1, false).getOctetString();
		if (encoding.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public static EncryptionKey parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new EncryptionKey(der);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		return Krb5.typeAndValue((byte) 0, keyType, keyValue);
	}

	public int getEType() {
		return keyType;
	}

	/** The key type; in Kerberos 5 it is the encryption type. */
	public int getKeyType() {
		return keyType;
	}

	/** A copy of the key bytes. */
	public byte[] getBytes() {
		return (byte[]) keyValue.clone();
	}

	public Integer getKeyVersionNumber() {
		return kvno;
	}

	/** Overwrites the key bytes with zeros. */
	public void destroy() {
		Arrays.fill(keyValue, (byte) 0);
	}
}
