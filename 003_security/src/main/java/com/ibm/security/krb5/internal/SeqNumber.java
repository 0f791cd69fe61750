package com.ibm.security.krb5.internal;

/**
 * A sequence number of a connection (KRB-SAFE, KRB-PRIV, GSS tokens).
 */
public interface SeqNumber {

	/** The next number to use. */
	int current();
}
