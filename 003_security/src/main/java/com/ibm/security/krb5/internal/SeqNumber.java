package com.ibm.security.krb5.internal;

/**
 * A sequence number of a connection (KRB-SAFE, KRB-PRIV, GSS tokens).
 */
public interface SeqNumber {

	/** Sets the next number to use. */
	void init(int start);

	/** The next number to use. */
	int current();

	/** Returns the next number to use and moves past it. */
	int step();
}
