package com.ibm.security.krb5;

/**
 * Thrown when a Kerberos ASN.1 encoding is not what the type expects.
 */
public class Asn1Exception extends KrbException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param i the error code, one of the ASN1_ codes in {@link Krb5}.
	 */
	public Asn1Exception(int i) {
		super(Asn1Exception.class.getName(), i);
	}
}
