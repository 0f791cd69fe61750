/*
 * Loads the named class through the given loader as a privileged exception action, so doPrivileged
 * callers get a ClassNotFoundException wrapped in PrivilegedActionException.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

/**
 * Loads a class through a class loader.
 */
class LoadClassAction implements PrivilegedExceptionAction {
    private String className;
    private ClassLoader loader;

    LoadClassAction(String className, ClassLoader loader) {
        this.className = className;
        this.loader = loader;
    }

    public Object run() throws ClassNotFoundException {
        return loader.loadClass(className);
    }
}
