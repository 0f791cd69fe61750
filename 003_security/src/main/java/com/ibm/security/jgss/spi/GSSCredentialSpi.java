package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a GSS credential.
 */
public interface GSSCredentialSpi {

    void dispose() throws GSSException;

    GSSNameSpi getName() throws GSSException;

    /** Remaining lifetime in seconds for initiating contexts. */
    int getInitLifetime() throws GSSException;

    /** Remaining lifetime in seconds for accepting contexts. */
    int getAcceptLifetime() throws GSSException;

    boolean isInitiatorCredential() throws GSSException;

    boolean isAcceptorCredential() throws GSSException;

    Oid getMechanism();
}
