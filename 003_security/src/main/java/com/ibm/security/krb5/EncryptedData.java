/*
 * Holds a Kerberos encrypted-data value: an encryption type number, an optional key version number
 * and cipher bytes, read from or written to a DER SEQUENCE with context tags [0], [1] and [2]. The
 * constructors that take a key encrypt through the EncryptionType looked up by the key's type, and
 * the decrypt methods later use the stored type to undo that. Decryption moves the cipher array
 * into plain and clears cipher, so a value is decrypted at most once, and decryptedData then reads
 * plain. Static helpers map type numbers to names, group them into DES and RC4/HMAC families, and
 * decode the name strings with xorDecode.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The EncryptedData class encapsulates the information that is passed
 * to a KDC or server across the network.
 */
public class EncryptedData implements Cloneable {

	/**
	 * Encryption type number, taken from the key when encrypting or from tag [0] when parsing; it
	 * selects the EncryptionType for decryption and the family tests below.
	 */
	int eType;

	/**
	 * Null means the optional [1] field was absent, and asn1Encode then leaves it out.
	 */
	Integer keyVersionNumber;

	/**
	 * Set to null by every decrypt method, after which getBytes returns null and asn1Encode has no
	 * cipher to write.
	 */
	byte[] cipher;

	/**
	 * Filled only by the decrypt methods, with the array that was previously cipher.
	 */
	byte[] plain;

	/**
	 * Type numbers that the switches in isSupportedEncType, encTypeToString and the family tests
	 * compare eType against.
	 */
	public final static int ETYPE_NULL = 0;

	public final static int ETYPE_DES_CBC_CRC = 1;

	public final static int ETYPE_DES_CBC_MD4 = 2;

	public final static int ETYPE_DES_CBC_MD5 = 3;

	public final static int ETYPE_DES3_CBC_SHA1 = 16;

	public final static int KERB_ETYPE_RC4_HMAC = 23;

	public final static int KERB_ETYPE_RC4_HMAC_EXP = 24;

	private EncryptedData() {
	}
	

	/**
	 * Copies eType, the key version and a fresh copy of the cipher bytes; plain is not set, so
	 * decryptedData on the copy returns null.
	 */
	public Object clone() {
		EncryptedData ed = new EncryptedData();

		ed.eType = eType;
		if(this.keyVersionNumber != null)
			ed.keyVersionNumber = new Integer(keyVersionNumber.intValue());

		if (cipher != null) {
			ed.cipher = new byte[cipher.length];
			System.arraycopy(cipher, 0, ed.cipher, 0, cipher.length);
		}

		return ed;
	}

	
	public EncryptedData(int etype, Integer keyVersionNumber, byte[] cipher)
	{
		this.eType = etype;
		this.keyVersionNumber = keyVersionNumber;
		this.cipher = cipher;
	}

	/**
	 * Encrypts with the EncryptionType matching the key's type, then records that type and the
	 * key's version so a receiver can pick the matching key.
	 */
	public EncryptedData(EncryptionKey key, byte[] plain)
		throws KdcErrException, KrbCryptoException {
		EncryptionType etype =
			EncryptionType.forEType(key.getEType());

		cipher = etype.encrypt(plain, key.getBytes());

		eType = key.getEType();
		keyVersionNumber = key.getKeyVersionNumber();
	}

	public EncryptedData(EncryptionKey key, byte[] plain, int keyUsage)
		throws KdcErrException, KrbCryptoException {
		EncryptionType etype =
			EncryptionType.forEType(key.getEType());

		cipher = etype.encrypt(plain, key.getBytes(), keyUsage);

		eType = key.getEType();
		keyVersionNumber = key.getKeyVersionNumber();
	}

	public EncryptedData(EncryptionKey key, byte[] plain, 
			byte[] confounder, int keyUsage)
		throws KdcErrException, KrbCryptoException {
		EncryptionType etype =
			EncryptionType.forEType(key.getEType());

		cipher = etype.encrypt(plain, key.getBytes(), confounder, keyUsage);

		eType = key.getEType();
		keyVersionNumber = key.getKeyVersionNumber();
	}

	public EncryptedData(EncryptionKey key, byte[] plain, 
							byte[] confounder)
		throws KdcErrException, KrbCryptoException {
			EncryptionType etype =
				EncryptionType.forEType(key.getEType());

			cipher = etype.encrypt(plain, key.getBytes(), confounder);

			eType = key.getEType();
			keyVersionNumber = key.getKeyVersionNumber();
		}

	/**
	 * Builds the key from the password first, so the stored type and version are the ones of that
	 * derived key.
	 */
	EncryptedData(String password, byte[] plain)
		throws KdcErrException, KrbCryptoException {
		EncryptionKey key = new EncryptionKey(password);
		EncryptionType etype =
			EncryptionType.forEType(key.getEType());

		cipher = etype.encrypt(plain, key.getBytes());

		eType = key.getEType();
		keyVersionNumber = key.getKeyVersionNumber();
	}

	/**
	 * Passes the cipher array to the EncryptionType and then treats that same array as the
	 * plaintext buffer. decryptedData on the EncryptionType produces the returned bytes from it.
	 */
	public byte[] decrypt(EncryptionKey key)
		throws KdcErrException, KrbApErrException, KrbCryptoException {
		EncryptionType etype =
			EncryptionType.forEType(eType);

		etype.decrypt(cipher, key.getBytes());
		plain = cipher;
		cipher = null;

		return etype.decryptedData(plain);
	}

	public byte[] decrypt(EncryptionKey key, int keyUsage)
	throws KdcErrException, KrbApErrException, KrbCryptoException {
	EncryptionType etype =
		EncryptionType.forEType(eType);

	etype.decrypt(cipher, key.getBytes(), keyUsage);
	// Moving the array out of cipher means a second decrypt call would pass null.
	plain = cipher;
	cipher = null;

	return etype.decryptedData(plain);
	}

	public byte[] decrypt(EncryptionKey key, byte[] confounder)
	throws KdcErrException, KrbApErrException, KrbCryptoException {
	EncryptionType etype =
		EncryptionType.forEType(eType);

	etype.decrypt(cipher, key.getBytes(), confounder);
	plain = cipher;
	cipher = null;

	return etype.decryptedData(plain);
	}

	/**
	 * Decrypts using a key built from the given password.
	 */
	byte[] decryptWithPassword(String password)
		throws KdcErrException, KrbApErrException, KrbCryptoException {
		EncryptionKey key = new EncryptionKey(password);
		EncryptionType etype =
			EncryptionType.forEType(eType);

		etype.decrypt(cipher, key.getBytes());
		plain = cipher;
		cipher = null;

		return etype.decryptedData(plain);
	}

	/**
	 * Returns null until one of the decrypt methods has run; afterwards it repeats the
	 * EncryptionType's decryptedData step on the stored buffer.
	 */
	public byte[] decryptedData()
		throws KdcErrException {
		if (plain != null) {
			EncryptionType etype =
				EncryptionType.forEType(eType);
			return etype.decryptedData(plain);
		} else
			return null;
	}

	/**
	 * Expects SEQUENCE { [0] etype, [1] kvno optional, [2] cipher } and compares only the low five
	 * tag bits, which hold the context tag number.
	 */
	public EncryptedData(DerValue encPart)
		throws Asn1Exception , IOException {

		if (encPart.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);

		DerValue der = encPart.getData().getDerValue();
		if ((der.getTag() & (byte)0x1F) == (byte)0x00) {
			eType = der.getData().getBigInteger().intValue();
		}
		else
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);

		int version;

		// Peeks rather than reads, so when [1] is absent the next read still gets the [2] element.
		if ((encPart.getData().peekByte()&0x1F) == 1) {
			der = encPart.getData().getDerValue();
			version = der.getData().getBigInteger().intValue();
			keyVersionNumber = new Integer(version);
		} else
			keyVersionNumber = null;

		der = encPart.getData().getDerValue();
		if ((der.getTag() & (byte)0x1F) == (byte)0x02)
			cipher = der.getData().getOctetString();
		else
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);

		// Leftover bytes after [2] mean an unexpected extra field, which is rejected.
		if (encPart.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	/**
	 * Each field is written into its own stream and wrapped in a constructed context tag. For
	 * eType 23 with no key version, the output holds [0] INTEGER 23 and [2] OCTET STRING, inside
	 * one SEQUENCE.
	 */
	public byte[] asn1Encode() throws Asn1Exception , IOException {
		DerOutputStream bytes = new DerOutputStream();
		DerOutputStream temp = new DerOutputStream();

		temp.putInteger(BigInteger.valueOf(eType));
		
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0),
				temp);

		DerOutputStream scratch = new DerOutputStream();

		if (keyVersionNumber != null) {
			scratch.putInteger(BigInteger.valueOf(keyVersionNumber.intValue()));
			bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), scratch);

			// A new stream is needed here, or the cipher octet string would be written after the
			// key version integer inside tag [2].
			scratch = new DerOutputStream();
		}

		scratch.putOctetString(cipher);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), scratch);

		DerOutputStream out = new DerOutputStream();

		out.write(DerValue.tag_Sequence, bytes);
		
		return out.toByteArray();
	}

	/**
	 * When optional is true and the next tag number differs from explicitTag, null is returned
	 * without consuming anything. Otherwise the explicit wrapper is read and its inner SEQUENCE is
	 * handed to the DER constructor.
	 */
	public static EncryptedData parse(DerInputStream drStream, byte explicitTag,
				boolean optional) throws Asn1Exception , IOException {

		if ((optional) && (((byte)drStream.peekByte()&0x1F) != explicitTag)) {
				return null;
		}

		DerValue subDer = drStream.getDerValue();
		if (explicitTag != (subDer.getTag() & 0x1F) ) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		else {
			DerValue der = subDer.getData().getDerValue();
			return new EncryptedData(der);
		}
	}

	/**
	 * Trims data to its meaningful length. RC4/HMAC types return the input unchanged. For a
	 * checksum, data[1] is read as a DER length byte and the header plus body is kept. Otherwise
	 * the last byte is taken as the padding count to strip.
	 */
	public byte[] reset(byte[] data, boolean isCheckSum)
	{
		if(isRc4HMacEncType())
			return data;

		byte[] out = null;
		if(isCheckSum)
		{
			if(data.length < 2)
				throw new IllegalArgumentException("token too short");

			// Short form: the byte itself is the body length. With data[1] = 0x05, the first 7
			// bytes are kept.
			if((data[1] & 0xFF) < 0x80)
			{
				if(data[1] + 2 > data.length)
					throw new IllegalArgumentException("token length exceeds data");

				out = new byte[data[1]+2];

				System.arraycopy(data, 0, out, 0, data[1]+2);
			}
			else if((data[1] & 0xFF) > 0x80)
			{
				int len = data[1] & 0x7F;
				int val = 0;

				if(len > 4 || len + 2 > data.length)
					throw new IllegalArgumentException("invalid token length encoding");

				// long-form DER length: the next len bytes hold the length, big-endian
				for(int i = 0; i < len; i++)
				{
					// With data[1] = 0x82, data[2] = 0x01 and data[3] = 0x00: len = 2, val = 256,
					// and 260 bytes are kept.
					val |= (data[i+2] & 0xFF) << 8 * (len-i-1);
				}

				// With four length bytes and a top byte of 0x80 or more, the shift makes val
				// negative, which this check rejects.
				if(val < 0 || val > data.length - len - 2)
					throw new IllegalArgumentException("token length exceeds data");

				out = new byte[val + len + 2];
				System.arraycopy(data, 0, out, 0, val+len+2);
			}
		}
		else
		{
			// Bytes of 0x80 or more are negative in Java and are rejected here. For 16 bytes
			// ending in 3, the result has 13 bytes; a final 0 keeps everything.
			if(data.length == 0
				|| data[data.length-1] < 0
				|| data[data.length-1] > data.length)
				throw new IllegalArgumentException("invalid token padding");

			out = new byte[data.length - data[data.length-1]];
			System.arraycopy(data, 0, out, 0, data.length - data[data.length-1]);
		}
		
		return out;
	}
	
	public int getEType() {
		return eType;
	}

	public Integer getKeyVersionNumber() {
		return keyVersionNumber;
	}

	public byte[] getBytes() { 
		return cipher; 
	}

    /**
     * Compares the name case-insensitively against each decoded name in turn, so the first match
     * wins, and several names lead to the same type number. A null or unmatched name is passed to
     * I18NException.throwException.
     */
    public static int stringToEncType(String encTypeName) throws Exception
    {
        int eTypeInt;

        if (encTypeName == null)
            I18NException.throwException(xorDecode(""));
    	
    	if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
            eTypeInt = EncryptedData.ETYPE_DES3_CBC_SHA1;
    	}
    	else if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
            eTypeInt = EncryptedData.ETYPE_DES3_CBC_SHA1;
    	}
    	else if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
            eTypeInt = EncryptedData.ETYPE_DES3_CBC_SHA1;
    	}
    	else if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
            eTypeInt = EncryptedData.ETYPE_DES3_CBC_SHA1;
    	}
    	else if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
			eTypeInt = EncryptedData.ETYPE_DES_CBC_CRC;
    	}
    	else if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
			eTypeInt = EncryptedData.ETYPE_DES_CBC_MD5;
    	}
    	else if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
    	    eTypeInt = EncryptedData.KERB_ETYPE_RC4_HMAC;
        }
    	else if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
    	    eTypeInt = EncryptedData.KERB_ETYPE_RC4_HMAC_EXP;
        }
    	else if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
    	    eTypeInt = EncryptedData.KERB_ETYPE_RC4_HMAC;
    	}
    	else if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
    	    eTypeInt = EncryptedData.KERB_ETYPE_RC4_HMAC_EXP;
    	}
    	else if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
			eTypeInt = EncryptedData.ETYPE_DES_CBC_MD4;
    	}
    	else if (encTypeName.equalsIgnoreCase(xorDecode("")))
        {
			eTypeInt = EncryptedData.ETYPE_NULL;
    	}
    	else
    	{
    	    I18NException.throwException(xorDecode(""), new String[]{encTypeName});
			// Only returned if throwException returns without throwing.
			eTypeInt = -999;
    	}

    	return eTypeInt;
    }

    public boolean isSupportedEncType()
    {
        return EncryptedData.isSupportedEncType(eType); 
    }
    
    /**
     * ETYPE_DES_CBC_MD4 is not in this set, although the name conversions handle it.
     */
    public static boolean isSupportedEncType(int eTypeInt)
    {
        switch (eTypeInt)
        {	
            case EncryptedData.ETYPE_NULL:
           	case EncryptedData.ETYPE_DES_CBC_CRC:
            case EncryptedData.ETYPE_DES_CBC_MD5:
            case EncryptedData.ETYPE_DES3_CBC_SHA1:
    		case EncryptedData.KERB_ETYPE_RC4_HMAC:
    		case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
    			return true;
            default:
                return false;
        }
    }

    public String encTypeToString()
    {
        return EncryptedData.encTypeToString(eType);
    }


    /**
     * Inverse of stringToEncType for the seven constants. Where several names share a number, only
     * one name comes back; other numbers go to throwIllegalArgumentException.
     */
    public static String encTypeToString(int eTypeInt)
    {
        switch (eTypeInt)
        {
            case EncryptedData.ETYPE_DES3_CBC_SHA1:
                return xorDecode("");
            case EncryptedData.ETYPE_DES_CBC_MD5:
                return xorDecode("");
            case EncryptedData.ETYPE_DES_CBC_CRC:
               	return xorDecode("");
            case EncryptedData.KERB_ETYPE_RC4_HMAC:
                return xorDecode("");
            case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
                return xorDecode("");
            case EncryptedData.ETYPE_NULL:
                return xorDecode("");
    		case EncryptedData.ETYPE_DES_CBC_MD4:
    			return xorDecode("");
            default:
                I18NException.throwIllegalArgumentException(xorDecode(""), new Integer[]{new Integer(eTypeInt)});
        }

        // Reached only if throwIllegalArgumentException returns without throwing.
        return null;
    }

    /**
     * Determines whether an encryption type is a DES type.
     * 
     * @return true if the type is a DES type.
     */
    public boolean isDesEncType()
    {
        return EncryptedData.isDesEncType(eType);
    }

    /**
     * Determines whether an encryption type is a DES type.
     */
    public static boolean isDesEncType(int eTypeInt)
    {
        // The DES family here includes triple DES (type 16) but not ETYPE_DES_CBC_MD4.
        switch (eTypeInt)
        {	
           	case EncryptedData.ETYPE_DES_CBC_CRC:	
            case EncryptedData.ETYPE_DES_CBC_MD5:
            case EncryptedData.ETYPE_DES3_CBC_SHA1:
                return true;

            default:
                return false;
        }
    }

    /**
     * Determines whether an encryption type is a RC4/HMAC type.
     * 
     * @return true if the type is a RC4/HMAC type.
     */
    public boolean isRc4HMacEncType()
    {
        return EncryptedData.isRc4HMacEncType(eType);
    }

    /**
     * Determines whether an encryption type is a RC4/HMAC type.
     */
    public static boolean isRc4HMacEncType(int eTypeInt)
    {
        switch (eTypeInt)
        {
	    case EncryptedData.KERB_ETYPE_RC4_HMAC:
            case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
                return true;

            default:
                return false;
        }
    }


	/**
	 * XORs each char with a key chosen by its index mod 5, so the key pattern repeats every five
	 * chars. Applying the function twice gives back the input.
	 */
	private static String xorDecode(String aString) {

			char[] aCharArray = aString.toCharArray();
			int aLen = aCharArray.length;
			int i = 0;
			while (i < aLen) {
				aCharArray[i] = (char) (aCharArray[i] ^ getMyKey(i % 0x5));
				i++;
			}
			return new String(aCharArray);
	}

		/**
		 * Returns the key for a position within the five-char cycle; every mod value of 4 or more
		 * gets the default key.
		 */
		private static int getMyKey(int mod) {
			int j;
			switch (mod) {
			case 0x0:
				j = 0x20;
				break;
			case 0x1:
				j = 0x32;
				break;
			case 0x2:
				j = 0x16;
				break;
			case 0x3:
				j = 0x38;
				break;
			default:
				j = 0x78;
				break;
			}
			return j;
		}
}
