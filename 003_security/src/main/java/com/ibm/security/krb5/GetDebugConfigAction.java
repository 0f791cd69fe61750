package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the debug configuration of {@link Krb5Debug}. Its name does not say
 * which setting that is, so it returns null and debugging stays off.
 */
class GetDebugConfigAction implements PrivilegedAction {

   public Object run() {
      return null;
   }
}
