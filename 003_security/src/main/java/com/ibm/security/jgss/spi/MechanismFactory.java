package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Creates the names, credentials and contexts of one mechanism. A provider
 * names the implementing class (which needs a public no-arg constructor)
 * under its mechanism Oid.
 */
public interface MechanismFactory {

    Oid getMechanismOid();

    /** Returns the name types the mechanism accepts. */
    Oid[] getNameTypes();

    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException;

    GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    /** An initiator context for the target. */
    GSSContextSpi getMechanismContext(GSSNameSpi target, GSSCredentialSpi cred, int lifetime)
            throws GSSException;

    /** An acceptor context. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException;

    /** An acceptor context that belongs to the given GSS context. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext context)
            throws GSSException;

    /** A context imported from an interprocess token. */
    GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
