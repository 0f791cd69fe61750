package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

/**
 * Returns the static getReference() method of an AuthZInfo class.
 */
class GetGetterMethodAction implements PrivilegedExceptionAction {
    private Class cacheClass;

    GetGetterMethodAction(Class cacheClass) {
        this.cacheClass = cacheClass;
    }

    public Object run() throws NoSuchMethodException {
        return cacheClass.getMethod("getReference");
    }
}
