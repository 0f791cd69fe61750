package com.ibm.security.jgss.mech.krb5;

/**
 * Returns the static getReference() method of the fallback cache class.
 */
class GetNullCacheGetterAction extends GetGetterMethodAction {
    GetNullCacheGetterAction(Class cacheClass) {
        super(cacheClass);
    }
}
