package com.ibm.security.krb5.internal.ccache;

/**
 * Marks a credentials cache kept in a file.
 * @see FileCredentialsCache
 */
public interface CredentialsCacheApi {
}
