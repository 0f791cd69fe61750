package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;

/**
 * Base of the credentials caches. It opens the file caches and keeps the
 * path of the one opened last.
 * @see FileCredentialsCache
 * @see StreamCredentialsCache
 */
public abstract class CredentialsCacheBase {

    /** path of the file cache opened or written last */
    static String cacheName;

    /**
     * @return the default file cache, or null if there is none
     */
    public static CredentialsCacheBase getInstance() {
        return FileCredentialsCache.getDefault();
    }

    /**
     * @return the file cache at the given path, or null if there is none
     */
    public static CredentialsCacheBase getInstance(String name) {
        return FileCredentialsCache.open(null, name);
    }

    /**
     * @return the path of the file cache opened last
     */
    public static String cacheName() {
        return cacheName;
    }

    public Credential[] getCredsList() {
        return getCredentials();
    }

    public PrincipalName getPrimaryPrincipal() {
        return getPrincipal();
    }

    public abstract Credential[] getCredentials();

    public abstract PrincipalName getPrincipal();
}
