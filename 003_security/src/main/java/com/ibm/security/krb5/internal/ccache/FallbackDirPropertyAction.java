package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the temporary directory (system property java.io.tmpdir), used when there is no home directory.
 */
class FallbackDirPropertyAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("java.io.tmpdir");
    }
}
