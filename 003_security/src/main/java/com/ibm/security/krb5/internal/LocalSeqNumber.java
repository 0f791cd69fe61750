package com.ibm.security.krb5.internal;

import java.security.SecureRandom;

/**
 * The sequence number of one side of a connection; it starts at a random value
 * or at the number given (the peer's initial number).
 */
public class LocalSeqNumber implements SeqNumber {

	private int lastSeqNumber;

	public LocalSeqNumber() {
		init(new SecureRandom().nextInt() & 0x3FFFFFFF);
	}

	public LocalSeqNumber(int start) {
		init(start);
	}

	public synchronized void init(int start) {
		lastSeqNumber = start;
	}

	public synchronized int current() {
		return lastSeqNumber;
	}

	public synchronized int step() {
		return lastSeqNumber++;
	}
}
