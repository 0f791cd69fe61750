package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The standard GSS Manager class.
 */
public class GSSManagerImpl extends GSSManager {
	
    /**
     * The Kerberos V5 mechanism OID.
     */
    public static Oid MECH_TYPE_KRB5;
    public static Oid MECH_TYPE_KRB5_RFC1510;
	
	/**
	 * SPKM V1 mechanism OID.
	 */
	public static Oid MECH_TYPE_SPKM1;

	/**
	 * SPKM V2 mechanism OID.
	 */
	public static Oid MECH_TYPE_SPKM2;

	/**
	 * SPNEGO mechanism OID.
	 */
	public static Oid MECH_TYPE_SPNEGO;

    public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";
    public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN;

    static {
        try {
            MECH_TYPE_KRB5 = new Oid(xorText(""));
        	MECH_TYPE_KRB5_RFC1510 = new Oid(xorText(""));
		    MECH_TYPE_SPKM1 = new Oid(xorText(""));
			MECH_TYPE_SPKM2 = new Oid(xorText(""));
			MECH_TYPE_SPNEGO = new Oid(xorText(""));
        }
        catch (Exception e) {
            new Debug().out(Debug.OPTS_CAT_CREDENTIAL, xorText("") + e);
        }
        GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX.length();
    }  // of static

    private OidRegistry delegate = null;


    /**
     * Constructor
     * 
     * @throw GSSException
     */
    public  GSSManagerImpl() throws GSSException {
        delegate = new OidRegistry();
    }


    /**
     * getMechs
     * Returns the set of available mechanisms
     */
    public Oid [] getMechs() {
        return delegate.getMechs();
    }


    /**
     * getMechsForName
     * 
     * @param nameType - name type Oid
     * @return array of Oids associated with specified name type
     */
    public Oid [] getMechsForName(Oid nameType) {
        return delegate.getMechsForName(nameType);
    }

    /**
     * getNamesForMech
     * 
     * @param mech - Oid of mechanism
     * @return array of name type Oids associated with specified mechanism
     */
    public Oid [] getNamesForMech(Oid mech) throws GSSException {
        return delegate.getNamesForMech(mech);
    }

    /**
     * createName
     * Create a new GSSName object by supplying a name as a string and its type.
     * 
     * @param contactStr - string representation of name
     * @param nameType - Oid for contactStr format
     * @return new GSSName object
     */
    public GSSName createName(String contactStr, Oid nameType) throws GSSException {
        return new GSSNameImpl(this, contactStr, nameType);
    }

    /**
     * Create a new GSSName object by supplying a name as a byte array and its type.
     * 
     * @param contactBytes - byte representation of name
     * @param nameType - Oid for contactBytes format
     * @return new GSSName object
     */
    public GSSName createName(byte[] contactBytes, Oid nameType) throws GSSException {
        return new GSSNameImpl(this, contactBytes, nameType);
    }

    /**
     * Create a new GSSName object by supplying a name as a string, its type and the specific mechanism.
     * @param contactStr - contact name
     * @param nameType - Oid for contactStr format
     * @param mech - Oid of mechanism
     * @return new GSSName object that is a mechanism name (MN)
     */
    public GSSName createName(String contactStr, Oid nameType, Oid mech) throws GSSException {
        return new GSSNameImpl(this, contactStr, nameType, mech);
    }

    /**
     * Create a new GSSName object by supplying a name as a byte array, its type and the specific mechanism.
     * @param contactBytes - contact bytes name
     * @param nameType - Oid for contactBytes format
     * @param mech - Oid of mechanism
     * @return new GSSName object that is a mechanism name (MN)
     */
    public GSSName createName(byte[] contactBytes, Oid nameType, Oid mech) throws GSSException {
        return new GSSNameImpl(this, contactBytes, nameType, mech);
    }

    /*
     * ===========================================================================
     * createCredential - default credential for specified usage.
     * 
     * @param usage - INITIATE, ACCEPT or both.
     * @return default credential
     *     ===========================================================================
     */
    public GSSCredential createCredential(int usage) throws GSSException {
        return new GSSCredentialImpl(this, usage);
    }

    /*
     * ===========================================================================
     * createCredential - credential for specified name and a particular mechanism.
     * 
     * @param name - causes the creation of credential(s) vouching for this name. 
     * @param lifetime - specifies the lifetime of the credential that is acquired.
     * @param mech - mechanism of the credential.
     * @param usage - INITIATE, ACCEPT or both.
     * @return GSSCredential
     * ===========================================================================
     */
    public GSSCredential createCredential(GSSName name, int lifetime, Oid mech, int usage)
    throws GSSException {
        return new GSSCredentialImpl(this, name, lifetime, mech, usage);
    }

    /*
     * ===========================================================================
     * createCredential - implemented per the GSS-API "GSS_Acquire_cred".
     * 
     * @param name GSSName for context-specific credential
     * @param lifetime lifetime of the credential
     * @param mechs array of mechanism Oids desired for credential
     * @param role role of credential (e.g. context INITIATOR or ACCEPTOR)
     * @return GSSCredential , container of MechCredentials.
     * 
     * ===========================================================================
     */
    public GSSCredential createCredential(GSSName name, int lifetime, Oid[] mechs, int role)
    throws GSSException {
        return new GSSCredentialImpl(this, name, lifetime, mechs, role);
    }

    /**
     * createContext - implemented as specified by GSS-API "GSS_Init_sec_context" 
     * 
     * @param serverName name of the peer
     * @param mech mechanism of the context
     * @param usrCred credential used for the context
     * @param lifetime requested lifetime of the context
     * @return a security context
     */
    public GSSContext createContext(GSSName serverName, Oid mech, GSSCredential usrCred,
            int lifetime) throws GSSException {
        return new GSSContextImpl(this, serverName, mech, usrCred, lifetime);
    }

    /**
     * Create a context on the acceptor side.
     * 
     * @return an acceptor security context
     * 
     */
    public GSSContext createContext(GSSCredential aDefaultCred) throws GSSException {
        return new GSSContextImpl(this, aDefaultCred);
    }

    /**
     * Use GSS-API "GSS-import-sec-context" to create and return a GSSContext 
     * object from a token.
     */
    public GSSContext createContext(byte[] anInterProcessToken) throws GSSException {
        return new GSSContextImpl(this, anInterProcessToken);
    }

    public void addProviderAtFront(Provider aProvider, Oid supportedMech)
    throws GSSException {
        delegate.addProviderAtFront(aProvider, supportedMech);
    }

    public void addProviderAtEnd(Provider aProvider, Oid supportedMech)
    throws GSSException {
        delegate.addProviderAtEnd(aProvider, supportedMech);
    }

    public static boolean useSubjectCredsOnly() {
        // Reads the setting in a privileged block; true when it is not set.
        String ucoStr = (String) AccessController.doPrivileged(new UseSubjectCredsOnlyAction());
        if (ucoStr == null)
            return true;
        else
            return (new Boolean(ucoStr)).booleanValue();
    }

    /**
     * Convenience helper for returning the default mechanism (KRB5).
     */
    static final Oid getKrb5MechType() {
        return MECH_TYPE_KRB5;
    }

    //
    // Return an instance of the mechanism factory for the mechanism oid, or null
    // if no such mechanism is supported.
    //
    MechanismFactory getMechanismFactory(Oid mech) {
        return delegate.getMechFactory(mech);
    }

    // Create a GSSNameSpi from a string.
    GSSNameSpi createNameElement(String name, Oid nameType, Oid mechanism) throws GSSException {
        // To do this, we need the mechanism to create the name for.
        MechanismFactory factory = getMechanismFactory(mechanism);

        // no factory for mechanism found. Report mechanism as bad.
        if (factory == null)
            I18NException.throwGSSException(
                    GSSException.BAD_MECH,
                    0,
                    xorText(""),
                    new String [] { mechanism.toString() });

        // derive the GSSNameSpi from the Provider's factory     
        return factory.getNameElement(name, nameType);
    }

    // Create a GSSNameSpi from a byte array.
    GSSNameSpi createNameElement(byte[] name, Oid nameType, Oid mechanism)
    throws GSSException {
        // To do this, we need the mechanism to create the name for.
        MechanismFactory factory = getMechanismFactory(mechanism);

        // no factory for mechanism found. Report mechanism as bad.
        if (factory == null)
            I18NException.throwGSSException(
                    GSSException.BAD_MECH,
                    0,
                    xorText(""),
                    new String [] { mechanism.toString() });

        // derive the GSSNameSpi from the Provider's factory     
        return factory.getNameElement(name, nameType);
    }

    //============================================================================
    // Create a MechCredential for the given role.
    public GSSCredentialSpi createMechCredential(GSSNameSpi aName,
					       int initLifetime, int acceptLifetime,
					       int role, Oid mech)
    	throws GSSException {
    	// First, create a credential element for the desired mechanism
    	//    To do this, we need the mechanism of the credential !!
    	MechanismFactory factory = getMechanismFactory(mech);

    	// no factory for mechanism found. Report mechanism as bad.
    	if (factory == null)
    		I18NException.throwGSSException(
    				GSSException.BAD_MECH,
    				0,
				xorText(""),
    				new String [] { mech.toString() });

    	// return the credential implemented by the Provider's factory     
    	return factory.getCredentialElement(aName, initLifetime, acceptLifetime, role);
    }

    //============================================================================
    // Create a GSSContextSpi.
    public GSSContextSpi createMechContext(GSSNameSpi targetNameSpi,
    		GSSCredentialSpi myCred, int contextLifetime, Oid mech)
    	throws GSSException { 
    	// First, create a context using the desired mechanism
    	//    To do this, we need the mechanism of the context !!
    	MechanismFactory factory = getMechanismFactory(mech);

    	// no factory for mechanism found. Report mechanism as bad.
    	if (factory == null)
    		I18NException.throwGSSException(
    				GSSException.BAD_MECH,
    				0,
				xorText(""),
    				new String [] { mech.toString() });

    	// derive the context Spi from the Provider's factory     
    	return factory.getMechanismContext(targetNameSpi, myCred, contextLifetime);
    }

    public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mech)
    throws GSSException { 
        // First, create a context using the desired mechanism
        //    To do this, we need the mechanism of the context !!
        MechanismFactory factory = getMechanismFactory(mech);

        // no factory for mechanism found. Report mechanism as bad.
        if (factory == null)
            I18NException.throwGSSException(
                    GSSException.BAD_MECH,
                    0,
                    xorText(""),
                    new String [] { mech.toString() });

        // derive the context Spi from the Provider's factory     
        return factory.getMechanismContext(myCred);
    }

    public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mech,
                                           GSSContext context)
    throws GSSException { 
        // First, create a context using the desired mechanism
        //    To do this, we need the mechanism of the context !!
        MechanismFactory factory = getMechanismFactory(mech);

        // no factory for mechanism found. Report mechanism as bad.
        if (factory == null)
            I18NException.throwGSSException(
                    GSSException.BAD_MECH,
                    0,
                    xorText(""),
                    new String [] { mech.toString() });

        // derive the context Spi from the Provider's factory     
        return factory.getMechanismContext(myCred, context);
    }
    
    // Create a GSSContextSpi from an interprocess token.
    public GSSContextSpi createMechContext(byte [] interProcessToken, Oid mech)
    throws GSSException {
        // First, create a security context using the desired mechanism
        //    To do this, we need the mechanism !!
        MechanismFactory factory = getMechanismFactory(mech);

        // no factory for mechanism found. Report mechanism as bad.
        if (factory == null)
            I18NException.throwGSSException(
                    GSSException.BAD_MECH,
                    0,
                    xorText(""),
                    new String [] { mech.toString() });

        // derive the implementation from the Provider's factory     
        return factory.getMechanismContext(interProcessToken);
    }

    public GSSNameImpl createName(GSSNameSpi nameElement) throws GSSException  {
    	return new GSSNameImpl(this, nameElement);
    }
    
    GSSCredentialImpl createCredentialImpl(GSSCredentialSpi credElement) throws GSSException  {
    	return new GSSCredentialImpl(this, credElement);
    }

    // Decodes an XOR-masked string.
    private static String xorText(String text)
    {
      char[] chars = text.toCharArray();
      int len = chars.length;
      int ctr = 0;
      while(ctr < len)
      {
        int xorVal = 0;
        switch(ctr % 5)
        {
        case 0:
          xorVal = 12;
          break;

        case 1:
          xorVal = 90;
          break;

        case 2:
          xorVal = 7;
          break;

        case 3:
          xorVal = 72;
          break;

        default:
          xorVal = 124;
          break;
        }
        chars[ctr] = (char)(chars[ctr] ^ xorVal);
        ctr++;
      }
      return new String(chars);
    }
}
