package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class represents the Krb5 mechanism factory. It contains methods
 * used to create objects that are specific to the Krb5 mechanism. This
 * is the main interface between the GSS framework and the underlying
 * security mechanism.
 */
public final class Krb5MechFactory implements MechanismFactory
{
    private static final Oid krb5Oid = GSSManagerImpl.MECH_TYPE_KRB5;

    static Provider getDefaultProvider()
    {
        return null;
    }

    static Oid getKrb5Oid()
    {
        return krb5Oid;
    }

    // public methods

    public Oid getMechanismOid()
    {
        return getKrb5Oid();
    }

    public Provider getProvider()
    {
        return null;
    }

    public Oid[] getNameTypes()
    {
        return KerberosName.getSupportedNameTypes();
    }

    public GSSCredentialSpi getCredentialElement(GSSNameSpi peer,
                                                 int initLifetime,
                                                 int acceptLifetime,
                                                 int usage) throws GSSException
    {
        if (peer != null && !(peer instanceof KerberosName))
        {
            // if the given name is not Krb5 name, convert it first
            // by importing its string form with its string name type.
            peer = getNameElement(peer.toString(), peer.getStringNameType());
        }
        // work with a Krb5 name object, not the Spi interface object
        KerberosName kName = (KerberosName) peer;

        KerberosCredential kCred = new KerberosCredential(kName, initLifetime,
                                                          acceptLifetime, usage);

        // if the Subject creds only policy is in effect, manually do
        // the service based permission checks.
        SecurityManager sm = getSubjectSecurityManager();
        if (sm == null) return kCred;

        KerberosName internalName = (KerberosName) kCred.getName();

        switch (usage)
        {
        case GSSCredential.INITIATE_ONLY:
            checkInitiatePermission(sm, internalName, kName);
            break;
        case GSSCredential.ACCEPT_ONLY:
            checkAcceptPermission(sm, internalName, kName);
            break;
        default:
            checkInitiatePermission(sm, internalName, kName);
            checkAcceptPermission(sm, internalName, kName);
            break;
        }

        return kCred;
    }

    public GSSNameSpi getNameElement(String name, Oid nameType)
        throws GSSException
    {
        return new KerberosName(name, nameType);
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType)
        throws GSSException
    {
        return new KerberosName(name, nameType);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer,
                                             GSSCredentialSpi myInitiatorCred,
                                             int lifetime)
        throws GSSException
    {
        if (peer == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                   decodeString(""));

        // check if the given name is a Krb5 name object
        if (!(peer instanceof KerberosName))
        {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                   decodeString(""));
        }

        // check whether the given credential is a Krb5 one
        if (myInitiatorCred != null &&
            !(myInitiatorCred instanceof KerberosCredential))
        {
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                   decodeString(""));
        }

        return new Krb5Context((KerberosName) peer,
                               (KerberosCredential) myInitiatorCred, lifetime);
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred)
        throws GSSException
    {
        // check whether the given credential is a Krb5 one
        if (myAcceptorCred != null &&
            !(myAcceptorCred instanceof KerberosCredential))
        {
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                   decodeString(""));
        }

        return new Krb5Context((KerberosCredential) myAcceptorCred);
    }


    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred,
                                             GSSContext context)
        throws GSSException
    {
        // check whether the given credential is a Krb5 one
        if (myAcceptorCred != null &&
            !(myAcceptorCred instanceof KerberosCredential))
        {
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                   decodeString(""));
        }

        // create and return a general Krb5 acceptor context
        return new Krb5Context((KerberosCredential) myAcceptorCred, context);
    }

    public GSSContextSpi getMechanismContext(byte[] exportedContext)
        throws GSSException
    {
        // rebuild the context from the exported data
        return new Krb5Context(exportedContext);
    }

    // helpers
    /** only return non-null if we need to check permission */
    static SecurityManager getSubjectSecurityManager()
    {
        if (!GSSManagerImpl.useSubjectCredsOnly())
            return null;

        return System.getSecurityManager();
    }

    private void checkInitiatePermission(SecurityManager sm,
                                         KerberosName name,
                                         KerberosName preferredName)
    {
        String tmp = name.getRealm();
        tmp = decodeString("")+tmp+""+tmp;

        sm.checkPermission(new ServicePermission(tmp, decodeString("")));
    }

    private void checkAcceptPermission(SecurityManager sm,
                                       KerberosName name,
                                       KerberosName preferredName)
    {
        ServicePermission perm =
            new ServicePermission(name.toString(), decodeString(""));

        try
        {
            sm.checkPermission(perm);
        }
        catch (SecurityException se)
        {
            if (preferredName != null)
                // rethrow when a peer name was provided
                throw se;

            I18NException.throwSecurityException((decodeString("")));
        }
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
            key = '>';
            break;

        case 1:
            key = 'F';
            break;

        case 2:
            key = '\001';
            break;

        case 3:
            key = '\021';
            break;

        default:
            key = 'v';
            break;
        }

        encoded[index] ^= key;
        index++;
    }

    return new String(encoded);
}
}
