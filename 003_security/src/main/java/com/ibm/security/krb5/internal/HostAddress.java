/*
 * Represents one address as a numeric type and a byte array. The address can come from the local
 * host, an InetAddress, raw values or a DER SEQUENCE of [0] type and [1] octet string. The byte
 * array is copied on the way in and on the way out, so callers never share it. Equality and
 * hashing depend on both the type and the byte contents.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A host address (RFC 4120 HostAddress): its type (2 = IPv4, 24 = IPv6) and bytes.
 */
public class HostAddress {

	public static final int ADDRTYPE_INET = 2;

	public static final int ADDRTYPE_INET6 = 24;

	private int addrType;

	private byte[] address;

	/** The address of the local host. */
	public HostAddress() throws UnknownHostException {
		this(InetAddress.getLocalHost());
	}

	public HostAddress(InetAddress inet) {
		// An Inet4Address maps to type 2 and any other InetAddress to type 24, so a 4-byte IPv4
		// address becomes (2, 4 bytes).
		this(inet instanceof Inet4Address ? ADDRTYPE_INET : ADDRTYPE_INET6, inet.getAddress());
	}

	public HostAddress(int addrType, byte[] address) {
		this.addrType = addrType;
		// Copying keeps later changes to the caller's array from altering this address.
		this.address = (byte[]) address.clone();
	}

	public HostAddress(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		// The type is read from [0], then the bytes from [1]. Anything left after them is
		// rejected.
		addrType = Krb5.explicitInteger(encoding.getData(), (byte) 0, false);
		address = Krb5.explicitValue(encoding.getData(), (byte) 1, false).getOctetString();
		if (encoding.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public static HostAddress parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		// If the field is optional and absent, the helper gives null and so does this method.
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new HostAddress(der);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		return Krb5.typeAndValue((byte) 0, addrType, address);
	}

	public int getAddrType() {
		return addrType;
	}

	public byte[] getAddress() {
		// A copy is returned so that callers cannot change the stored bytes.
		return (byte[]) address.clone();
	}

	/** The internet address; UnknownHostException for another address type. */
	public InetAddress getInetAddress() throws UnknownHostException {
		// Only types 2 and 24 are turned into an InetAddress; any other type throws.
		if (addrType != ADDRTYPE_INET && addrType != ADDRTYPE_INET6)
			throw new UnknownHostException("address type " + addrType);
		return InetAddress.getByAddress(address);
	}

	public boolean equals(Object o) {
		return o instanceof HostAddress && addrType == ((HostAddress) o).addrType
			&& Arrays.equals(address, ((HostAddress) o).address);
	}

	public int hashCode() {
		// Matches equals: addresses with equal type and bytes give the same hash, for example type
		// 2 gives 62 plus the array hash.
		return addrType * 31 + Arrays.hashCode(address);
	}
}
