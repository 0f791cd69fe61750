package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSS credential: one credential element per mechanism.
 */
public class GSSCredentialImpl implements GSSCredential {

    private GSSManagerImpl manager;

    /** Mechanism Oid to GSSCredentialSpi, in the order added. */
    private HashMap elements = new HashMap();

    private ArrayList mechs = new ArrayList();

    private int usage;

    private boolean disposed = false;

    /** The default credential of the default mechanism. */
    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        this(manager, null, DEFAULT_LIFETIME, (Oid) null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage)
        throws GSSException {
        this(manager, name, lifetime,
             new Oid[] { mech == null ? GSSManagerImpl.getKrb5MechType() : mech }, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
        throws GSSException {
        this.manager = manager;
        this.usage = usage;
        if (mechs == null) {
            mechs = manager.getMechs();
        }
        for (int i = 0; i < mechs.length; i++) {
            add(name, lifetime, lifetime, mechs[i], usage);
        }
    }

    /** Wraps a single mechanism element, such as a delegated credential. */
    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) throws GSSException {
        this.manager = manager;
        boolean init = element.isInitiatorCredential();
        boolean accept = element.isAcceptorCredential();
        usage = init && accept ? INITIATE_AND_ACCEPT : init ? INITIATE_ONLY : ACCEPT_ONLY;
        put(element.getMechanism(), element);
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
        throws GSSException {
        checkDisposed();
        if (mech == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "");
        }
        if (elements.containsKey(mech)) {
            I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT, 0, "",
                                            new String[] { mech.toString() });
        }
        GSSNameSpi nameSpi = null;
        if (name != null) {
            GSSNameImpl nameImpl = (GSSNameImpl)
                (name instanceof GSSNameImpl ? name : manager.createName(name.toString(),
                                                                       name.getStringNameType()));
            nameSpi = nameImpl.getMechName(mech);
            if (nameSpi == null) {
                nameSpi = ((GSSNameImpl) nameImpl.canonicalize(mech)).getMechName(mech);
            }
        }
        put(mech, manager.createMechCredential(nameSpi, initLifetime, acceptLifetime, usage, mech));
    }

    private void put(Oid mech, GSSCredentialSpi element) {
        elements.put(mech, element);
        mechs.add(mech);
    }

    /**
     * Returns the element of the mechanism if it can be used as asked
     * (INITIATE_ONLY, ACCEPT_ONLY or both), or null.
     */
    GSSCredentialSpi getCred(Oid mech, int usage) throws GSSException {
        GSSCredentialSpi element = (GSSCredentialSpi) elements.get(mech);
        if (element == null) {
            return null;
        }
        boolean init = element.isInitiatorCredential();
        boolean accept = element.isAcceptorCredential();
        if ((usage == INITIATE_ONLY && init) || (usage == ACCEPT_ONLY && accept)
            || (usage == INITIATE_AND_ACCEPT && init && accept)) {
            return element;
        }
        return null;
    }

    public void dispose() throws GSSException {
        if (!disposed) {
            for (Iterator i = elements.values().iterator(); i.hasNext(); ) {
                ((GSSCredentialSpi) i.next()).dispose();
            }
            elements.clear();
            mechs.clear();
            disposed = true;
        }
    }

    public GSSName getName() throws GSSException {
        checkDisposed();
        return mechs.isEmpty() ? null : getName((Oid) mechs.get(0));
    }

    public GSSName getName(Oid mech) throws GSSException {
        return manager.createName(element(mech).getName());
    }

    public int getRemainingLifetime() throws GSSException {
        checkDisposed();
        int min = INDEFINITE_LIFETIME;
        for (Iterator i = mechs.iterator(); i.hasNext(); ) {
            Oid mech = (Oid) i.next();
            GSSCredentialSpi element = element(mech);
            if (element.isInitiatorCredential()) {
                min = Math.min(min, element.getInitLifetime());
            }
            if (element.isAcceptorCredential()) {
                min = Math.min(min, element.getAcceptLifetime());
            }
        }
        return min;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        return element(mech).getInitLifetime();
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        return element(mech).getAcceptLifetime();
    }

    public int getUsage() throws GSSException {
        checkDisposed();
        return usage;
    }

    public int getUsage(Oid mech) throws GSSException {
        GSSCredentialSpi element = element(mech);
        boolean init = element.isInitiatorCredential();
        boolean accept = element.isAcceptorCredential();
        return init && accept ? INITIATE_AND_ACCEPT : init ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    public Oid[] getMechs() throws GSSException {
        checkDisposed();
        return (Oid[]) mechs.toArray(new Oid[mechs.size()]);
    }

    public boolean equals(Object other) {
        return other instanceof GSSCredentialImpl
            && ((GSSCredentialImpl) other).elements.equals(elements);
    }

    public int hashCode() {
        return elements.hashCode();
    }

    private GSSCredentialSpi element(Oid mech) throws GSSException {
        checkDisposed();
        GSSCredentialSpi element = (GSSCredentialSpi) elements.get(mech);
        if (element == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "",
                                            new String[] { String.valueOf(mech) });
        }
        return element;
    }

    private void checkDisposed() throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "");
        }
    }
}
