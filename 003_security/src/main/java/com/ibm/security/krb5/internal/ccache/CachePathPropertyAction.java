package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the path of the default credentials cache from the environment variable KRB5CCNAME.
 */
class CachePathPropertyAction implements PrivilegedAction {
    public Object run() {
        return System.getenv("KRB5CCNAME");
    }
}
