package com.ibm.security.krb5.internal;

/**
 * The generic Kerberos 5 error code of RFC 4120 and the message keys of the
 * error codes. The ASN.1 error codes come from {@link com.ibm.security.krb5.Krb5}.
 */
public class Krb5 extends com.ibm.security.krb5.Krb5 {

	public static final int KRB_ERR_GENERIC = 60;

	/**
	 * The message key of an error code: the codes of RFC 4120 (0 to 68)
	 * and the local ASN.1 codes have one; null for any other code.
	 * Every message key is blank: the exception resource holds only the blank key.
	 */
	public static String getErrorMessageKey(int code) {
		if ((code >= 0 && code <= 68) || code == ASN1_BAD_ID || code == ASN1_MISSING_FIELD)
			return "";
		return null;
	}
}
