package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the name of the authorization cache class. Which setting holds it
 * is not named anywhere, so this returns null and AuthZInfo uses NullCache.
 */
class GetSystemPropertyAction implements PrivilegedAction {
    public Object run() {
        return null;
    }
}
