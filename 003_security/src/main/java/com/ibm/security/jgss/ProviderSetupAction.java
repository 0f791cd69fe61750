package com.ibm.security.jgss;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Registers the Kerberos mechanism factory on the provider under the
 * property key that ProviderMechanism reads: the provider property prefix
 * followed by the mechanism Oid.
 */
class ProviderSetupAction implements PrivilegedAction {
    private Provider provider;

    ProviderSetupAction(Provider provider) {
        this.provider = provider;
    }

    public Object run() {
        provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + IBMJGSSProvider.getKrb5Oid(),
                     Krb5MechFactory.class.getName());
        return null;
    }
}
