/*
 * Wraps a non-empty realm name that is fixed at construction; equality and hashing compare that
 * text case-sensitively.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos realm (RFC 4120 Realm, a KerberosString).
 */
public class Realm {

	private final String realm;

	public Realm(String name) throws RealmException {
		// A null or empty name is refused with RealmException, so every Realm has text to encode
		// and compare.
		if (name == null || name.length() == 0)
			throw new RealmException(com.ibm.security.krb5.internal.Krb5.KRB_ERR_GENERIC);
		realm = name;
	}

	public Realm(DerValue encoding) throws Asn1Exception, IOException, RealmException {
		this(encoding.getGeneralString());
	}

	public static Realm parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException, RealmException {
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new Realm(der);
	}

	/**
	 * Writes only the GeneralString; the context tag around it is added by the enclosing
	 * structure.
	 */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream out = new DerOutputStream();
		out.putGeneralString(realm);
		return out.toByteArray();
	}

	public boolean equals(Object o) {
		return o instanceof Realm && realm.equals(((Realm) o).realm);
	}

	public int hashCode() {
		return realm.hashCode();
	}

	public String toString() {
		return realm;
	}
}
