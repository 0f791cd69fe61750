package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the user's home directory (system property user.home).
 */
class DirPropertyAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("user.home");
    }
}
