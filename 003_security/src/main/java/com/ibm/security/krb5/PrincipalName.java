/*
 * Holds a principal's name components, its name type and an optional realm, and converts among the
 * escaped string form, the DER PrincipalName encoding and the component array. getNameString
 * escapes '/', '@' and '\' so the String constructor reads the same components back: the component
 * a/b prints as a\/b and parses back to a/b. The DER form carries no realm, so a decoded name gets
 * one only through setRealm.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A Kerberos principal name (RFC 4120 PrincipalName) with its realm.
 * The string form is "comp1/comp2@REALM"; a '\' in it takes the next
 * character ('/', '@' or '\') literally.
 */
public class PrincipalName {

	public static final int KRB_NT_PRINCIPAL = 1;

	public static final int KRB_NT_SRV_INST = 2;

	public static final int KRB_NT_SRV_HST = 3;

	private int nameType;

	private String[] nameStrings;

	private Realm nameRealm;

	public PrincipalName(String[] nameParts, int type) {
		if (nameParts == null || nameParts.length == 0)
			throw new IllegalArgumentException("empty principal name");
		// The array is cloned so later changes to the caller's array do not alter this name; the
		// realm stays null here.
		nameStrings = (String[]) nameParts.clone();
		nameType = type;
	}

	/**
	 * Parses "name[/instance...][@REALM]"; without a realm it takes the default realm of the
	 * configuration, and getRealm() is null where there is none.
	 */
	public PrincipalName(String name, int type) throws RealmException {
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("empty principal name");
		ArrayList parts = new ArrayList();
		StringBuffer part = new StringBuffer();
		String realm = null;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// A lone backslash at the end has no next character, so it falls to the last branch
			// and is kept as itself.
			if (c == '\\' && i + 1 < name.length()) {
				part.append(name.charAt(++i));
			} else if (c == '/' && realm == null) {
				parts.add(part.toString());
				part.setLength(0);
			} else if (c == '@' && realm == null) {
				parts.add(part.toString());
				part.setLength(0);
				// The empty string only marks that '@' was seen; the text after it collects in
				// part and becomes the realm below.
				realm = "";
			} else {
				part.append(c);
			}
		}
		// Example: host/h1 yields components host and h1 and takes the default realm, while
		// host/h1@R1 takes R1; "a@" leaves empty realm text, which the Realm constructor refuses
		// with RealmException.
		if (realm == null) {
			parts.add(part.toString());
			try {
				// If the configuration cannot be read, the exception is dropped and the name is
				// left without a realm.
				realm = Config.getInstance().getDefaultRealm();
			} catch (KrbException e) {
			}
			if (realm != null)
				nameRealm = new Realm(realm);
		} else
			nameRealm = new Realm(part.toString());
		nameStrings = (String[]) parts.toArray(new String[parts.size()]);
		nameType = type;
	}

	public PrincipalName(String name) throws RealmException {
		this(name, KRB_NT_PRINCIPAL);
	}

	/**
	 * Decodes a PrincipalName; the realm, which is not part of it, stays null.
	 */
	public PrincipalName(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		// name-type [0] must come before name-string [1]; a [1] value that is not a SEQUENCE OF,
		// or any bytes after it, is refused with ASN1_BAD_ID.
		nameType = Krb5.explicitInteger(encoding.getData(), (byte) 0, false);
		DerValue seq = Krb5.explicitValue(encoding.getData(), (byte) 1, false);
		if (seq.getTag() != DerValue.tag_SequenceOf || encoding.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		ArrayList parts = new ArrayList();
		while (seq.getData().available() > 0)
			parts.add(seq.getData().getDerValue().getGeneralString());
		if (parts.isEmpty())
			throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
		nameStrings = (String[]) parts.toArray(new String[parts.size()]);
	}

	public static PrincipalName parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new PrincipalName(der);
	}

	/**
	 * Writes SEQUENCE { [0] INTEGER, [1] SEQUENCE OF GeneralString }, the layout the DER
	 * constructor reads back; the realm is not written.
	 */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream type = new DerOutputStream();
		type.putInteger(BigInteger.valueOf(nameType));
		DerOutputStream strings = new DerOutputStream();
		for (int i = 0; i < nameStrings.length; i++)
			strings.putGeneralString(nameStrings[i]);
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_SequenceOf, strings);
		DerOutputStream bytes = new DerOutputStream();
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), type);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), seq);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, bytes);
		return out.toByteArray();
	}

	public int getNameType() {
		return nameType;
	}

	public String[] getNameStrings() {
		return (String[]) nameStrings.clone();
	}

	public Realm getRealm() {
		return nameRealm;
	}

	public String getRealmString() {
		return nameRealm == null ? null : nameRealm.toString();
	}

	public void setRealm(Realm realm) throws RealmException {
		nameRealm = realm;
	}

	public void setRealm(String realm) throws RealmException {
		// Null clears the realm; an empty string is refused by the Realm constructor.
		nameRealm = realm == null ? null : new Realm(realm);
	}

	/** The default salt of RFC 4120: the realm followed by every component. */
	public String getSalt() {
		// Example: components a and b in realm R give Rab; with no realm the result is just ab.
		StringBuffer salt = new StringBuffer();
		if (nameRealm != null)
			salt.append(nameRealm.toString());
		for (int i = 0; i < nameStrings.length; i++)
			salt.append(nameStrings[i]);
		return salt.toString();
	}

	/** The components joined by '/', without the realm. */
	public String getNameString() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < nameStrings.length; i++) {
			if (i > 0)
				s.append('/');
			String c = nameStrings[i];
			for (int j = 0; j < c.length(); j++) {
				char ch = c.charAt(j);
				if (ch == '/' || ch == '@' || ch == '\\')
					s.append('\\');
				s.append(ch);
			}
		}
		return s.toString();
	}

	/**
	 * True when the components are the same and, where both names have a
	 * realm, the realms too. The name type does not count.
	 */
	public boolean match(PrincipalName other) {
		// A null realm on either side matches any realm: a@R matches a with no realm, though
		// equals calls them different, while a@R and a@S differ both ways.
		if (other == null || !Arrays.equals(nameStrings, other.nameStrings))
			return false;
		return nameRealm == null || other.nameRealm == null || nameRealm.equals(other.nameRealm);
	}

	public boolean equals(Object o) {
		if (!(o instanceof PrincipalName))
			return false;
		PrincipalName other = (PrincipalName) o;
		return Arrays.equals(nameStrings, other.nameStrings)
			&& (nameRealm == null ? other.nameRealm == null : nameRealm.equals(other.nameRealm));
	}

	public int hashCode() {
		// Only the components are hashed, so two equal names, which must have equal components,
		// always share a hash code.
		return Arrays.hashCode(nameStrings);
	}

	public String toString() {
		String s = getNameString();
		return nameRealm == null ? s : s + "@" + nameRealm;
	}
}
