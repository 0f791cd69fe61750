package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;

/**
 * The name of a service instance, <code>service/instance@realm</code>
 * (name type KRB_NT_SRV_INST).
 */
public class ServiceName extends PrincipalName {

   public ServiceName(String service, String instance, String realm)
      throws RealmException {
      super(new String[] {service, instance}, KRB_NT_SRV_INST);
      setRealm(realm);
   }
}
