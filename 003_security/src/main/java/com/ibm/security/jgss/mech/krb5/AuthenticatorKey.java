/*
 * Identifies a received authenticator by its client name, time in milliseconds and microsecond
 * field, so that two authenticators that repeat all three compare equal and hash alike.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.Authenticator;

/**
 * The key under which AuthenticatorReplayCache stores an authenticator:
 * its client, time and microseconds, which a replay repeats.
 */
class AuthenticatorKey {
    private final String client;
    private final long time;
    private final int cusec;

    AuthenticatorKey(AuthenticatorReplayCache cache, Authenticator authenticator) {
        this.client = String.valueOf(authenticator.getClient());
        this.time = authenticator.getTime().getTime();
        this.cusec = authenticator.getMicroSeconds();
    }

    public boolean equals(Object o) {
        if (!(o instanceof AuthenticatorKey)) {
            return false;
        }
        AuthenticatorKey k = (AuthenticatorKey)o;
        return time == k.time && cusec == k.cusec && client.equals(k.client);
    }

    public int hashCode() {
        // XOR of the three fields, with the time cut to its low 32 bits; equal keys always hash
        // alike because equals compares those same fields.
        return client.hashCode() ^ (int)time ^ cusec;
    }

    public String toString() {
        return client + " " + time + " " + cusec;
    }
}
