package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The ordered list of providers and mechanisms a GSSManagerImpl uses.
 * It starts with the IBMJGSSProvider; applications add their own at the
 * front or the end.
 */
final class OidRegistry {

    /** ProviderMechanism entries, searched in order. */
    private ArrayList entries = new ArrayList();

    OidRegistry() throws GSSException {
        addProviderAtEnd(new IBMJGSSProvider(), null);
    }

    /**
     * Returns the mechanism Oids the provider registers: every property key
     * that starts with the provider property prefix and whose rest is an Oid.
     */
    static Oid[] getSupportedOids(Provider provider) {
        ArrayList oids = new ArrayList();
        for (Enumeration e = provider.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (!(key instanceof String)
                || !((String) key).startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)) {
                continue;
            }
            try {
                Oid oid = new Oid(((String) key).substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
                if (!oids.contains(oid)) {
                    oids.add(oid);
                }
            } catch (GSSException notAnOid) {
                // another kind of provider property
            }
        }
        return oids.isEmpty() ? null : (Oid[]) oids.toArray(new Oid[oids.size()]);
    }

    Oid[] getMechs() {
        ArrayList mechs = new ArrayList();
        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            try {
                Oid[] oids = ((ProviderMechanism) i.next()).getOids();
                for (int j = 0; j < oids.length; j++) {
                    if (!mechs.contains(oids[j])) {
                        mechs.add(oids[j]);
                    }
                }
            } catch (GSSException noMechs) {
                // the provider supports none of the mechanisms asked for
            }
        }
        return (Oid[]) mechs.toArray(new Oid[mechs.size()]);
    }

    Oid[] getMechsForName(Oid nameType) {
        ArrayList result = new ArrayList();
        Oid[] mechs = getMechs();
        for (int i = 0; i < mechs.length; i++) {
            MechanismFactory factory = getMechFactory(mechs[i]);
            if (factory != null && nameType.containedIn(factory.getNameTypes())) {
                result.add(mechs[i]);
            }
        }
        return (Oid[]) result.toArray(new Oid[result.size()]);
    }

    Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "",
                                            new String[] { String.valueOf(mech) });
        }
        return factory.getNameTypes();
    }

    void addProviderAtFront(Provider provider, Oid mech) throws GSSException {
        ProviderMechanism entry = new ProviderMechanism(provider, mech);
        remove(provider, mech);
        entries.add(0, entry);
    }

    void addProviderAtEnd(Provider provider, Oid mech) throws GSSException {
        ProviderMechanism entry = new ProviderMechanism(provider, mech);
        remove(provider, mech);
        entries.add(entry);
    }

    /**
     * Returns the factory of the first provider that supports the mechanism,
     * or null.
     */
    MechanismFactory getMechFactory(Oid mech) {
        if (mech == null) {
            return null;
        }
        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            try {
                MechanismFactory factory = ((ProviderMechanism) i.next()).getMechanismFactory(mech);
                if (factory != null) {
                    return factory;
                }
            } catch (GSSException notThisOne) {
                // try the next provider
            }
        }
        return null;
    }

    private void remove(Provider provider, Oid mech) {
        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            ProviderMechanism entry = (ProviderMechanism) i.next();
            Oid old = entry.getMechanismOid();
            if (entry.getProvider() == provider && (old == null ? mech == null : old.equals(mech))) {
                i.remove();
            }
        }
    }
}
