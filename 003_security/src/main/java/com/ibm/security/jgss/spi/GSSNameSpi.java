package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a GSS name.
 */
public interface GSSNameSpi {

    /** Returns the mechanism of this name element. */
    Oid getMechanism();

    /** Returns the name type of the string form of this name element. */
    Oid getStringNameType();

    /** Returns true if this is an anonymous name. */
    boolean isAnonymousName();

    /** Returns the mechanism's part of an exported name (RFC 2743 3.2). */
    byte[] export() throws GSSException;
}
