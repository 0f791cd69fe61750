package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the debug option string. Which setting holds it is not named
 * anywhere, so this returns null and Debug takes its default.
 */
class DebugOptionAction implements PrivilegedAction {
    public Object run() {
        return null;
    }
}
