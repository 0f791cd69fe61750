package com.ibm.security.krb5.internal;

/**
 * Kerberos 5 protocol numbers of RFC 4120 (message types, pre-authentication
 * types, error codes) and the message keys of the error codes.
 * The ASN.1 error codes come from {@link com.ibm.security.krb5.Krb5}.
 */
public class Krb5 extends com.ibm.security.krb5.Krb5 {

	public static final int PVNO = 5;

	// message types
	public static final int KRB_AS_REQ = 10;
	public static final int KRB_AS_REP = 11;
	public static final int KRB_TGS_REQ = 12;
	public static final int KRB_TGS_REP = 13;
	public static final int KRB_AP_REQ = 14;
	public static final int KRB_AP_REP = 15;
	public static final int KRB_CRED = 22;
	public static final int KRB_ERROR = 30;

	// pre-authentication data types
	public static final int PA_TGS_REQ = 1;
	public static final int PA_ENC_TIMESTAMP = 2;
	public static final int PA_ETYPE_INFO = 11;
	public static final int PA_ETYPE_INFO2 = 19;

	// error codes
	public static final int KDC_ERR_ETYPE_NOSUPP = 14;
	public static final int KDC_ERR_PREAUTH_FAILED = 24;
	public static final int KDC_ERR_PREAUTH_REQUIRED = 25;
	public static final int KRB_AP_ERR_MODIFIED = 31;
	public static final int KRB_ERR_RESPONSE_TOO_BIG = 52;
	public static final int KRB_ERR_GENERIC = 60;

	/**
	 * The message key of an error code: the codes of RFC 4120 (0 to 68)
	 * and the local ASN.1 codes have one; null for any other code.
	 * The message keys of this product are blank, like those of the given files.
	 */
	public static String getErrorMessageKey(int code) {
		if ((code >= 0 && code <= 68) || code == ASN1_BAD_ID || code == ASN1_MISSING_FIELD)
			return "";
		return null;
	}
}
