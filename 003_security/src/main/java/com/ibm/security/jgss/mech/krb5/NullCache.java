package com.ibm.security.jgss.mech.krb5;

/**
 * The authorization cache used when none is configured: it keeps nothing.
 */
public class NullCache extends AuthZInfo {

    private static final NullCache instance = new NullCache();

    public static AuthZInfo getReference() {
        return instance;
    }

    public Object get(Object key) {
        return null;
    }

    public Object put(Object key, Object value) {
        return null;
    }

    public void releaseReference() {
    }
}
