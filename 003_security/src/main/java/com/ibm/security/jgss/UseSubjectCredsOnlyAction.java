package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the javax.security.auth.useSubjectCredsOnly system property
 * (null when it is not set).
 */
class UseSubjectCredsOnlyAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}
