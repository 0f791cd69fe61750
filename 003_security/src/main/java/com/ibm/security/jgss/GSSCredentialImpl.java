/*
 * Holds a GSS credential as an insertion-ordered map from mechanism Oid to one mechanism
 * credential element, each element created by the manager. The constructors either build the
 * elements through add for one, several or all of the manager's mechanisms, or wrap an existing
 * element. Per-mechanism queries go through element, which fails with BAD_MECH for an unknown
 * mechanism. Aggregate queries combine all the elements. After dispose, each element is disposed
 * and the map is cleared, and the methods that call checkDisposed, directly or through element,
 * throw NO_CRED.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.Iterator;
import java.util.LinkedHashMap;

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
    private LinkedHashMap elements = new LinkedHashMap();

    /**
     * The usage given to the constructor, or derived from the element when one is wrapped.
     * getUsage returns it even if an element allows less.
     */
    private int usage;

    private boolean disposed = false;

    /** The default credential of the default mechanism. */
    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        // A null mechanism makes the next constructor use the Kerberos mechanism.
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
        // A null array means every mechanism the manager knows. Each gets the same lifetime for
        // initiating and accepting, and the first failing add aborts construction, for example
        // DUPLICATE_ELEMENT when an Oid is repeated.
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
        usage = usageOf(element);
        elements.put(element.getMechanism(), element);
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
        throws GSSException {
        checkDisposed();
        if (mech == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "");
        }
        // Each mechanism holds at most one element.
        if (elements.containsKey(mech)) {
            I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT, 0, "",
                                            new String[] { mech.toString() });
        }
        GSSNameSpi nameSpi = null;
        if (name != null) {
            // A name from another implementation is rebuilt from its string and name type. It is
            // then canonicalized for the mechanism, and that mechanism's own name is passed on.
            // With a null name, null is passed.
            GSSNameImpl nameImpl = (GSSNameImpl)
                (name instanceof GSSNameImpl ? name : manager.createName(name.toString(),
                                                                       name.getStringNameType()));
            nameSpi = ((GSSNameImpl) nameImpl.canonicalize(mech)).getMechName(mech);
        }
        elements.put(mech, manager.createMechCredential(nameSpi, initLifetime, acceptLifetime, usage, mech));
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
        // An element valid for both directions satisfies any usage. For example, an initiator-only
        // element is returned for INITIATE_ONLY but gives null for INITIATE_AND_ACCEPT.
        if ((usage == INITIATE_ONLY && init) || (usage == ACCEPT_ONLY && accept)
            || (usage == INITIATE_AND_ACCEPT && init && accept)) {
            return element;
        }
        return null;
    }

    public void dispose() throws GSSException {
        // A second call does nothing. getCred skips checkDisposed, so after disposal it returns
        // null because the map is empty.
        if (!disposed) {
            for (Iterator i = elements.values().iterator(); i.hasNext(); ) {
                ((GSSCredentialSpi) i.next()).dispose();
            }
            elements.clear();
            disposed = true;
        }
    }

    public GSSName getName() throws GSSException {
        checkDisposed();
        // The name of the first mechanism added, or null when there are no elements.
        return elements.isEmpty() ? null : getName((Oid) elements.keySet().iterator().next());
    }

    public GSSName getName(Oid mech) throws GSSException {
        return manager.createName(element(mech).getName());
    }

    public int getRemainingLifetime() throws GSSException {
        checkDisposed();
        // Starts at INDEFINITE_LIFETIME and takes the minimum over every lifetime that applies.
        // For example, an element with init 600 and accept 300 plus an initiator-only one with 900
        // gives 300.
        int min = INDEFINITE_LIFETIME;
        for (Iterator i = elements.values().iterator(); i.hasNext(); ) {
            GSSCredentialSpi element = (GSSCredentialSpi) i.next();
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
        return usageOf(element(mech));
    }

    private static int usageOf(GSSCredentialSpi element) throws GSSException {
        boolean init = element.isInitiatorCredential();
        boolean accept = element.isAcceptorCredential();
        // An element that is neither initiator nor acceptor is reported as ACCEPT_ONLY.
        return init && accept ? INITIATE_AND_ACCEPT : init ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    public Oid[] getMechs() throws GSSException {
        checkDisposed();
        return (Oid[]) elements.keySet().toArray(new Oid[elements.size()]);
    }

    public boolean equals(Object other) {
        // Map equality ignores insertion order, usage and the disposed flag, so two disposed
        // credentials compare equal.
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
