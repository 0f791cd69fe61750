package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the user's name (system property user.name).
 */
class UserPropertyAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("user.name");
    }
}
