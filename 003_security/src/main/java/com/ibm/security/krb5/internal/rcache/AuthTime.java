package com.ibm.security.krb5.internal.rcache;

/**
 * The time of an authenticator (its ctime and cusec), as kept in the
 * replay cache.
 */
public class AuthTime {
    final long timeMillis;
    final int cusec;

    public AuthTime(long timeMillis, int cusec) {
        this.timeMillis = timeMillis;
        this.cusec = cusec;
    }

    public boolean equals(Object o) {
        return o instanceof AuthTime && ((AuthTime)o).timeMillis == timeMillis
            && ((AuthTime)o).cusec == cusec;
    }

    public int hashCode() {
        return (int)(timeMillis ^ (timeMillis >>> 32)) * 31 + cusec;
    }
}
