/*
 * Turns a name string and name type into a Kerberos principal and exposes it to the GSS layer. A
 * host-based name splits at its first '@' into service and host, and falls back to the local
 * canonical host name when there is no '@'. User, export and null types parse the whole string as
 * a principal, and any other type is rejected. Equality, hashing and the exported bytes all come
 * from the principal's string form.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.PrincipalName;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A Kerberos principal as a GSS mechanism name. A host-based service name
 * "service@host" becomes the principal "service/host" (host in lower case);
 * a user name and the mechanism's part of an exported name are principal
 * names "name[@REALM]". The string form is the principal "name@REALM".
 */
class KerberosName implements GSSNameSpi {

    private PrincipalName principal;

    private Oid nameType;

    KerberosName(String name, Oid nameType) throws GSSException {
        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "");
        }
        // The type defaults to user name, and only a host-based name keeps the type it was given,
        // so a null or export type reads back as NT_USER_NAME.
        this.nameType = GSSName.NT_USER_NAME;
        try {
            if (isHostBased(nameType)) {
                int at = name.indexOf('@');
                String host = at < 0 ? InetAddress.getLocalHost().getCanonicalHostName()
                                     : name.substring(at + 1);
                String service = at < 0 ? name : name.substring(0, at);
                principal = new PrincipalName(service + "/" + host.toLowerCase(Locale.ENGLISH),
                                              PrincipalName.KRB_NT_SRV_HST);
                this.nameType = nameType;
            } else if (nameType == null || nameType.equals(GSSName.NT_USER_NAME)
                       || nameType.equals(GSSName.NT_EXPORT_NAME)) {
                principal = new PrincipalName(name, PrincipalName.KRB_NT_PRINCIPAL);
            } else {
                I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, "",
                                                new String[] { nameType.toString() });
            }
        } catch (GSSException e) {
            // GSS errors raised above pass through unchanged; any other failure, such as a host
            // lookup or principal parse error, becomes BAD_NAME carrying the name and the cause.
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "",
                                            new String[] { name, e.toString() });
        }
    }

    KerberosName(byte[] name, Oid nameType) throws GSSException {
        // Decodes the bytes as UTF-8, the same encoding export() writes.
        this(new String(name, StandardCharsets.UTF_8), nameType);
    }

    KerberosName(PrincipalName principal) {
        this.principal = principal;
        this.nameType = GSSName.NT_USER_NAME;
    }

    private static boolean isHostBased(Oid nameType) {
        return nameType != null && (nameType.equals(GSSName.NT_HOSTBASED_SERVICE)
                                    || nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743));
    }

    /**
     * Returns the name types this mechanism accepts.
     */
    static Oid[] getSupportedNameTypes() {
        Oid rfc2743 = GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743;
        // The RFC 2743 host-based OID is listed only when GSSNameImpl defines it.
        return rfc2743 == null
            ? new Oid[] { GSSName.NT_USER_NAME, GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_EXPORT_NAME }
            : new Oid[] { GSSName.NT_USER_NAME, GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_EXPORT_NAME, rfc2743 };
    }

    PrincipalName getPrincipal() {
        return principal;
    }

    String getRealm() {
        return principal.getRealmString();
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getKrb5Oid();
    }

    public Oid getStringNameType() {
        return nameType;
    }

    public boolean isAnonymousName() {
        return false;
    }

    /**
     * The exported form is the principal name "name@REALM" in UTF-8.
     */
    public byte[] export() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    public boolean equals(Object other) {
        // Two names are equal when their principal strings match, whatever name type each was
        // built with.
        return other instanceof KerberosName && toString().equals(other.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return principal.toString();
    }
}
