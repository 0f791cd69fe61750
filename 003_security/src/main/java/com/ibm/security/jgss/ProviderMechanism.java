package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Iterator;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

final class ProviderMechanism  {

    /**
     * The underlying Provider object.
     */
    private Provider provider = null;

    /**
     * The underlying mechanism Oid associated with this ProviderMechanism.
     */
    private Oid mechanismOid = null;

    /**
     * The cached mechanism Oids.
     */
    private Oid[] cachedOids = null;

    /**
     * The cached mechanism factories.
     */
    private ArrayList factories = null;

    /**
     * The debug utility.
     */
    private static Debug debug = new Debug();

    /**
     * Creates a new ProviderMechanism instance based on the given
     * Provider and mechanism Oid.
     * @param provider the underlying provider
     * @param mechanismOid the underlying mechanism Oid, or null for all
     *        mechanisms supported by the provider
     */
    ProviderMechanism(Provider provider, Oid mechanismOid) throws GSSException {
        if (provider == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH,
                                0,
                                decodeString(""));
        }
        this.provider = provider;
        this.mechanismOid = mechanismOid;
    }

    // ------------------------------------------------------------------ //
    // Method Overrides                                                   //
    // ------------------------------------------------------------------ //

    /**
     * Returns the String representation of this ProviderMechanism. The
     * String should identify the underlying cryptographic service provider
     * and mechanism Oid.
     */
    public String toString() {
        PropertyResource i18n = PropertyResource.getGeneralInstance();
        StringBuffer buffer = new StringBuffer();
        String providerName = null;
        String mechanismName = null;

        if (provider != null) {
            providerName = provider.getName();
        }

        if (mechanismOid != null) {
            mechanismName = mechanismOid.toString();
        }

        if (providerName == null || mechanismName == null) {
            String unknown = i18n.getString(decodeString(""));
            if (providerName == null) {
                providerName = unknown;
            }
            if (mechanismName == null) {
                mechanismName = unknown;
            }
        }

        return i18n.getFormattedString(decodeString(""),
                                       new String[] { providerName, mechanismName });
    }

    // ------------------------------------------------------------------ //
    // Getters                                                            //
    // ------------------------------------------------------------------ //

    /**
     * Returns an array of GSS mechanism Oids associated with the used
     * provider.
     *
     * It is expected that if the mechanism Oid was specified at
     * instantiation time, then this will only return an array with that
     * value. Otherwise, all supported mechanism Oids will be returned.
     */
    Oid[] getOids() throws GSSException {
        if (cachedOids != null)
            return cachedOids;

        // list of Oids supported by this provider
        Oid[] providerSet = null;
        // list of Oids specified by the application using this provider
        Oid[] specificSet = null;

        if (specificSet == null) {
            // get the supported Oids from this provider
            providerSet = OidRegistry.getSupportedOids(provider);

            // make sure the provider actually supports at least one mechanism
            if (providerSet == null) {
                I18NException.throwGSSException(GSSException.BAD_MECH,
                                    0,
                                    decodeString(""),
                                    new String[] { provider.getName() });
            }

            // check if a specific Oid was setup at creation time
            if (mechanismOid == null) {
                // no, so use all supported elements
                specificSet = providerSet;
            } else {
                // make sure the specific Oid is supported by this provider
                if (mechanismOid.containedIn(providerSet)) {
                    specificSet = new Oid[] { mechanismOid };
                } else {
                    I18NException.throwGSSException(GSSException.BAD_MECH,
                                        0,
                                        decodeString(""),
                                        new String[] {
                                            provider.getName(),
                                            mechanismOid.toString() });
                }
            }

            // cache the specific set
            cachedOids = specificSet;
        }

        return cachedOids;
    }

    /**
     * Returns the underlying Provider object for this object.
     */
    Provider getProvider() {
        return provider;
    }

    /**
     * Returns the underlying mechanism Oid for this object.
     */
    Oid getMechanismOid() {
        return mechanismOid;
    }

    // ------------------------------------------------------------------ //
    // APIs                                                               //
    // ------------------------------------------------------------------ //

    /**
     * Determines if the given mechanism Oid is supported by this
     * combination.
     */
    boolean isSupported(Oid mechanismOid) throws GSSException {
        return (mechanismOid.containedIn(getOids()));
    }

    /**
     * Returns the mechanism factory for the given mechanism Oid.
     */
    MechanismFactory getMechanismFactory(Oid mechanismOid) throws GSSException {

        // first, check if the underlying Oid implementation is supported
        if (!isSupported(mechanismOid)) {
            debug.out(Debug.OPTS_CAT_PROVIDER,
                      decodeString("")+ provider +
                      decodeString("")+ mechanismOid);

            return null;
        }

        // get all Oids supported by the underlying Provider
        Oid[] oids = getOids();
        if (oids == null) {
            debug.out(Debug.OPTS_CAT_PROVIDER,
                      decodeString(""));
            return null;
        }

        // do we need our local factory cache?
        if (factories == null) {
            factories = new ArrayList(oids.length);
            debug.out(Debug.OPTS_CAT_PROVIDER,
                      decodeString("")+ oids.length +
                      decodeString("")+ provider);
        }

        MechanismFactory found = null;

        // check if we've already found the factory
        for (Iterator i=factories.iterator(); i.hasNext(); ) {
            MechanismFactory factory = (MechanismFactory) i.next();
            if (factory == null) {
                continue;
            }

            if (factory.getMechanismOid().equals(mechanismOid)) {
                found = factory;
                break;
            }
        }

        // do we need to create the factory
        if (found == null) {
            debug.out(Debug.OPTS_CAT_PROVIDER,
                      decodeString(""));

            // create and cache it
            found = createMechanismFactory(provider, mechanismOid);
            if (found != null) {
                debug.out(Debug.OPTS_CAT_PROVIDER,
                          decodeString(""));
                factories.add(found);
            } else {
                debug.out(Debug.OPTS_CAT_PROVIDER,
                          decodeString(""));
            }
        }

        return found;
    }

    // ------------------------------------------------------------------ //
    // Helpers                                                            //
    // ------------------------------------------------------------------ //

    /**
     * Creates an instance of the MechanismFactory matching the given
     * provider and mechanism oid, using Java reflection. This routine
     * assumes that both parameters are not null.
     * @param provider the mechanism provider
     * @param oid the mechanism oid
     * @return the matching MechanismFactory instance
     * @exception GSSException if the MechanismFactory could not be obtained
     */
    static MechanismFactory createMechanismFactory(Provider provider,
                                                   Oid oid) throws GSSException {

        // try to resolve the mechanism class name
        String mechanismClassName = getMechanismClassName(provider, oid);
        if (mechanismClassName == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH,
                                0,
                                decodeString(""),
                                new String[] { oid.toString(),
                                               provider.getName() });
        }

        // we've resolved the mechanism class name, so log it
        debug.out(Debug.OPTS_CAT_PROVIDER,
                  decodeString("")+ provider
                  + decodeString("")+ mechanismClassName);

        try {
            // attempt to load the mechanism class
            Class<?> mechanismClass = null;
            ClassLoader loader = provider.getClass().getClassLoader();
            if (loader == null) {
                // in case the Provider is from the boot classpath
                mechanismClass = Class.forName(mechanismClassName);
            } else {
                mechanismClass = loader.loadClass(mechanismClassName);
            }

            // create the mechanism factory
            MechanismFactory factory =
                (MechanismFactory)mechanismClass.newInstance();

            // check if the actual Oid corresponds to the expected one
            Oid actualOid = factory.getMechanismOid();
            if (!actualOid.equals(oid)) {
                I18NException.throwGSSException(GSSException.BAD_MECH,
                                    0,
                                    decodeString(""),
                                    new String[] { mechanismClassName,
                                                   actualOid.toString(),
                                                   oid.toString(),
                                                   provider.getName() });
            }

            // good case
            debug.out(Debug.OPTS_CAT_PROVIDER,
                      decodeString("")+ provider);
            return factory;

        } catch (ClassNotFoundException cnfe) {
            I18NException.throwGSSException(GSSException.BAD_MECH,
                                0,
                                decodeString(""),
                                new String[] { mechanismClassName,
                                               oid.toString(),
                                               cnfe.toString() });
        } catch (SecurityException se) {
            I18NException.throwGSSException(GSSException.BAD_MECH,
                                0,
                                decodeString(""),
                                new String[] { mechanismClassName,
                                               oid.toString(),
                                               se.toString() });
        } catch (IllegalAccessException iae) {
            I18NException.throwGSSException(GSSException.BAD_MECH,
                                0,
                                decodeString(""),
                                new String[] { mechanismClassName,
                                               oid.toString(),
                                               iae.toString() });
        } catch (InstantiationException ie) {
            I18NException.throwGSSException(GSSException.BAD_MECH,
                                0,
                                decodeString(""),
                                new String[] { mechanismClassName,
                                               oid.toString(),
                                               ie.toString() });
        } catch (ClassCastException cce) {
            I18NException.throwGSSException(GSSException.BAD_MECH,
                                0,
                                decodeString(""),
                                new String[] { mechanismClassName,
                                               oid.toString(),
                                               cce.toString() });
        }
        return null;
    }

    /**
     * Returns the mechanism class name for a mechanism implemented by
     * this provider, looked up as a provider property keyed by the
     * mechanism Oid.
     *
     * @param provider the provider that implements the desired mechanism
     * @param oid the Oid of the desired mechanism
     */
    static String getMechanismClassName(Provider provider, Oid oid) {
        // build the property key from the mechanism Oid
        String key = decodeString("")+ oid;

        // return the mechanism class name registered by the provider
        return provider.getProperty(key);
    }

private static String decodeString(String encodedString)
{
    char encoded[] = encodedString.toCharArray();
    int index = 0;
    // XOR every character with a repeating five-value key
    while(index < encoded.length)
    {
        char key;
        switch(index % 5)
        {
        case 0:
            key = '\024';
            break;

        case 1:
            key = '{';
            break;

        case 2:
            key = 'E';
            break;

        case 3:
            key = 'A';
            break;

        default:
            key = 'Q';
            break;
        }

        encoded[index] ^= key;
        index++;
    }

    return new String(encoded);
}
}
