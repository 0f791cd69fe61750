/*
 * Holds a list of HostAddress entries, built from HostAddress or InetAddress arrays, from the host
 * part of a service/host principal, or from a DER SEQUENCE OF. Every constructor leaves addresses
 * non-null, possibly empty, so the methods that loop over it need no null check.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * A list of host addresses (RFC 4120 HostAddresses).
 */
public class HostAddresses {

	private HostAddress[] addresses;

	public HostAddresses(HostAddress[] addresses) {
		// A null argument becomes an empty list. The array is cloned, so a caller changing its own
		// array later does not change this list; the entries themselves are shared.
		this.addresses = addresses == null ? new HostAddress[0] : (HostAddress[]) addresses.clone();
	}

	public HostAddresses(InetAddress[] inetAddresses) {
		int n = inetAddresses == null ? 0 : inetAddresses.length;
		addresses = new HostAddress[n];
		for (int i = 0; i < n; i++)
			addresses[i] = new HostAddress(inetAddresses[i]);
	}

	/**
	 * The addresses of the host that a host-based service name (service/host) names.
	 */
	public HostAddresses(PrincipalName serverPrincipal) throws KrbException, UnknownHostException {
		String[] parts = serverPrincipal.getNameStrings();
		// A name with no host part, such as a bare "service", is rejected.
		if (parts.length < 2)
			throw new KrbException(com.ibm.security.krb5.internal.Krb5.KRB_ERR_GENERIC);
		// Resolves the host, such as "host" in "service/host", to all of its addresses; this
		// throws UnknownHostException if the name does not resolve.
		InetAddress[] all = InetAddress.getAllByName(parts[1]);
		addresses = new HostAddresses(all).addresses;
	}

	public HostAddresses(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_SequenceOf)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		ArrayList list = new ArrayList();
		// Reads entries until the SEQUENCE OF data is used up; an empty sequence gives an empty
		// list.
		while (encoding.getData().available() > 0)
			list.add(new HostAddress(encoding.getData().getDerValue()));
		addresses = (HostAddress[]) list.toArray(new HostAddress[list.size()]);
	}

	public static HostAddresses parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new HostAddresses(der);
	}

	/** The addresses of the local host. */
	public static HostAddresses getLocalAddresses() throws UnknownHostException {
		// Looks the local host name up again to get all of its addresses rather than the one that
		// getLocalHost gives.
		return new HostAddresses(InetAddress.getAllByName(InetAddress.getLocalHost().getHostName()));
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		for (int i = 0; i < addresses.length; i++)
			bytes.write(addresses[i].asn1Encode());
		DerOutputStream out = new DerOutputStream();
		// The entries are encoded in array order inside one SEQUENCE OF.
		out.write(DerValue.tag_SequenceOf, bytes);
		return out.toByteArray();
	}

	/**
	 * A linear scan that uses HostAddress.equals.
	 */
	public boolean inList(HostAddress addr) {
		for (int i = 0; i < addresses.length; i++)
			if (addresses[i].equals(addr))
				return true;
		return false;
	}

	/** The addresses as HostAddress entries (as the credential cache stores them). */
	public HostAddress[] getAddresses() {
		return (HostAddress[]) addresses.clone();
	}

	/** The IPv4 and IPv6 addresses of the list. */
	public InetAddress[] getInetAddresses() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < addresses.length; i++) {
			try {
				// Entries that are not internet addresses are left out, so the result can be
				// shorter than the list.
				list.add(addresses[i].getInetAddress());
			} catch (UnknownHostException e) {
				// not an internet address
			}
		}
		return (InetAddress[]) list.toArray(new InetAddress[list.size()]);
	}
}
