package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/** 
 * Implementation of GSS-API Name class.
 */
public class GSSNameImpl implements GSSName {
    static byte [] exportHeader = { (byte) 0x04, (byte) 0x01 };

    private String nameString = null;
    private Oid nameType = null;
    private Oid defaultMech = GSSManagerImpl.getKrb5MechType();
    private GSSNameSpi mechNameSpi = null;
	private GSSManagerImpl manager = null;

    //the mechNames table. Key = Oid (mechanism) & Value = GSSNameSpi.
    private Hashtable mechNames = new Hashtable(4);

    private Debug debug = new Debug();

    public static Oid NT_HOSTBASED_SERVICE_RFC2743;

    static {
        try {
            NT_HOSTBASED_SERVICE_RFC2743 = new Oid(xorText(""));
        }
        catch (Exception e) {
            new Debug().out(Debug.OPTS_CAT_CREDENTIAL, xorText("") + e);
        }
    }


    /**
     * Creates a name object from a string.
     * An exported name is imported into a mechanism name right away.
     * 
     * @param aName: the name.
     * @param aNameType: type of the name, may be null.
     */
    GSSNameImpl(GSSManagerImpl aManager, String aName, Oid aNameType) throws GSSException {
        if (aName == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, xorText(""));
        nameType = aNameType;
        manager = aManager;
        this.nameString = aName;
        if (nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME)) {
            byte [] nameBytes = null;
            try { nameBytes = aName.getBytes(xorText("")); }
            catch (Exception ignore) { nameBytes = aName.getBytes(); }
            GSSNameSpi importedName = importExportName(nameBytes);
            Oid importedMech = importedName.getMechanism();
            mechNames.put(importedMech, importedName);
            mechNameSpi = importedName;
        }
    }


    /**
     * Creates a name object from a byte array.
     * An exported name is imported into a mechanism name right away.
     * 
     * @param aName: the name.
     * @param aNameType: type of the name, may be null.
     */
    GSSNameImpl(GSSManagerImpl aManager, byte [] aName, Oid aNameType) throws GSSException {
        if (aName == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, xorText(""));
        nameType = aNameType;
        manager = aManager;
        if (nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME)) {
            GSSNameSpi importedName = importExportName(aName);
            Oid importedMech = importedName.getMechanism();
            nameString = importedName.toString();

            mechNames.put(importedMech, importedName);
            mechNameSpi = importedName;
        } else {
            try { nameString = new String(aName, xorText("")); }
            catch (Exception ignore) { nameString = new String(aName); }
        }
    }
  

    /**
     * Creates a name object from a string and canonicalizes it for a mechanism.
     * 
     * @param aName the name.
     * @param aNameType type of the name.
     * @param aMech mechanism; if null, the default mechanism is used.
     */
    GSSNameImpl(GSSManagerImpl aManager, String aName, Oid aNameType, Oid aMech) 
    	throws GSSException
    {
        // This invokes the ctr with the one Name parameter...
        this(aManager, aName, aNameType);     

        // canonicalize this to create the corresponding MechanismName
        canonicalize(aMech == null ? defaultMech : aMech);
    }


    /**
     * Creates a name object from a byte array and canonicalizes it for a mechanism.
     * 
     * @param aName the name as bytes.
     * @param aNameType type of the name.
     * @param aMech mechanism; if null, the default mechanism is used.
     */
    GSSNameImpl(GSSManagerImpl aManager, byte [] aName, Oid aNameType, Oid aMech) 
        throws GSSException
    {
        // This invokes the ctr with the one Name parameter...
        this(aManager, aName, aNameType);     

        // canonicalize this to create the corresponding MechanismName
        canonicalize(aMech == null ? defaultMech : aMech);
    }

    /**
     * Tests to see if two names refer to the same entity. 
     */
    public boolean equals(GSSName other) throws GSSException {
        // Same object.
        if (this == other)
            return true;

        if (other == null)
            return false;

        // Anonymous names never compare equal.
        if (isAnonymous() == true || other.isAnonymous() == true)
            return false;

        // do normal check
        return other instanceof GSSNameImpl && buildKey().equals(((GSSNameImpl) other).buildKey());
    }


    public boolean equals(Object another) {
        try {
            return equals((GSSName) another);
        }
        catch (Exception e) {
            return false; 
        }
    }


    /**
     * buildKey - return a hashkey for the set of MechNames formed.
     */
    public int hashCode() {
        return buildKey().hashCode();
    }


    // key presentation for this object.
    private String buildKey() {
        // Note: need to iterate over entire mechnames map
        String ret = "";

        int size = mechNames.size();

        // we hold MN's
        if (size > 0) {
            ret += size + "";
            Vector tvec = new Vector(size);
            for (Enumeration e = mechNames.elements(); e.hasMoreElements(); ) {
                GSSNameSpi mechName = (GSSNameSpi) e.nextElement();
                tvec.add(mechName.getMechanism() + xorText("") + mechName.getStringNameType() + "" + mechName.toString());
            }

            String tvecarr[] = (String[]) tvec.toArray(new String[0]);
            Arrays.sort(tvecarr);
            int i;
            for (i = 0; i < tvecarr.length; i++) {
                ret += "" + tvecarr[i];
            }
        }
        else {
            if (nameType != null) {
                ret += nameType + "" + nameString;
            }
            else {
                ret += "" + nameString;
            }
        }
        return ret;
    }


    /**
     * Method returns a mechanism-specific Name object. Returned Name is a mechanism name, i.e. it contains a single mechanism element.
     * If name already contains a MN (mech name) of specified mech, that element is reused.
     * This method does NOT destroy the existing member of MNs in current Name object.
     * Method is not synchronized.
     */
    public GSSName canonicalize(Oid aMech) throws GSSException {
        if(aMech == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, xorText(""));
    	}
        
        //Check to see if a MN of the given mech exists. Else add the new
        //(mech+MechNameSpi) to the mechNames. Either way a NEW instance of
        //GSSNameImpl pointing to the MechNameSpi is returned.
        GSSNameSpi canonName = (GSSNameSpi) mechNames.get(aMech);

        // no mechanism name found.  need to create one...
        if (canonName == null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, xorText(""));
            canonName = createNameElement(nameString, nameType, aMech);
            mechNames.put(aMech, canonName);
            mechNameSpi = canonName;
        }
        return new GSSNameImpl(manager, canonName);
    }


    /**
     * Method returns an interprocess token to be interpreted outside the calling process. 
     * Specification requires that this only be done on a MN. Otherwise, exception is thrown.
     */
    public byte [] export() throws GSSException {
        if (isMN() != true)
            I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0, xorText(""));
        // Select first MN.
        try {
            GSSNameSpi first = (GSSNameSpi) mechNames.elements().nextElement();
            byte [] mechBA = first.getMechanism().getDER();
            byte [] nameBA = first.export();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(exportHeader, 0, exportHeader.length);
            baos.write((mechBA.length >>> 8) & 0xFF);
            baos.write((mechBA.length >>> 0) & 0xFF);
            baos.write(mechBA, 0, mechBA.length);
            baos.write((nameBA.length >>> 24) & 0xFF);
            baos.write((nameBA.length >>> 16) & 0xFF);
            baos.write((nameBA.length >>> 8) & 0xFF);
            baos.write((nameBA.length >>> 0) & 0xFF);
            baos.write(nameBA, 0, nameBA.length);
            return baos.toByteArray();
        }
        catch (Exception ce) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, xorText(""), new String [] {ce.toString()});
            return null;
        }
    }


    public String toString() {
        if (mechNameSpi != null) {
            return mechNameSpi.toString();
        }
        else
            return nameString;
    }


    public Oid getStringNameType() throws GSSException {
        if (mechNameSpi != null)
            return mechNameSpi.getStringNameType();
        else 
            return nameType;
    }


    public boolean isAnonymous() {
        if (mechNameSpi != null)
            return mechNameSpi.isAnonymousName();
        else if (nameType != null)
            return nameType.equals(GSSName.NT_ANONYMOUS);
        else 
            return false;
    }


    public boolean isMN() {
        return mechNames.size() == 1;
    }


    public GSSNameSpi getMechName(Oid aMech) {
        return (GSSNameSpi) mechNames.get(aMech);
    }

    // Parses an exported name: header, mechanism OID length and DER, token length and token.
    private GSSNameSpi importExportName(byte [] mechNamePlusInterProcessToken) 
        throws GSSException {
            int index = 0;
            if (mechNamePlusInterProcessToken.length < 2) {
            	I18NException.throwGSSException(GSSException.BAD_NAME, 0,
            			xorText(""), 
            			new Integer [] {
    					new Integer(mechNamePlusInterProcessToken.length)});
            }
            if (mechNamePlusInterProcessToken[0] != exportHeader[0]
                    || mechNamePlusInterProcessToken[1] != exportHeader[1]) {
            	String s1 = "" + Integer.toHexString(mechNamePlusInterProcessToken[0]) + ""
                    + Integer.toHexString(mechNamePlusInterProcessToken[1]) + "";
            	String s2 = "" + Integer.toHexString(exportHeader[0]) + ""
            		+ Integer.toHexString(exportHeader[1]) + "";
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, xorText(""), new String [] {s1, s2});
            }

            // create Oid object from the prepended mechanism:
            index += 2;
            if (mechNamePlusInterProcessToken.length < index + 2) {
            	I18NException.throwGSSException(GSSException.BAD_NAME, 0,
            			xorText(""), 
            			new Integer [] {
    					new Integer(mechNamePlusInterProcessToken.length)});
            }
            int mechLength = ((mechNamePlusInterProcessToken[index] & 0xFF) << 8) + 
       				((mechNamePlusInterProcessToken[index + 1] & 0xFF) << 0);
            index += 2;

            if (mechNamePlusInterProcessToken.length < index + mechLength) {
            	I18NException.throwGSSException(GSSException.BAD_NAME, 0, 
            			xorText(""), 
            			new Integer [] {
    					new Integer(mechNamePlusInterProcessToken.length)});
            }

            byte [] mechanism = new byte[mechLength];
            System.arraycopy(mechNamePlusInterProcessToken, index, mechanism, 0, mechanism.length);
            int tokenIndex = index + mechLength;

            Oid aMech = new Oid(mechanism);
            if (aMech == null) {
                I18NException.throwGSSException(GSSException.BAD_MECH, 0, xorText(""));
            }

            // Extract length of exported token, then the token itself.
            if (mechNamePlusInterProcessToken.length < tokenIndex + 4) {
            	I18NException.throwGSSException(GSSException.BAD_NAME, 0, 
            			xorText(""), 
            			new Integer [] {
    					new Integer(mechNamePlusInterProcessToken.length)});
            }

            int tokenLength = ((mechNamePlusInterProcessToken[tokenIndex] & 0xFF) << 24) +
            	((mechNamePlusInterProcessToken[tokenIndex + 1] & 0xFF) << 16) +
            	((mechNamePlusInterProcessToken[tokenIndex + 2] & 0xFF) << 8) +
            	((mechNamePlusInterProcessToken[tokenIndex + 3] & 0xFF) << 0);
            tokenIndex += 4;
            if (mechNamePlusInterProcessToken.length < tokenIndex + (tokenLength & 0xFFFFFFFFL)) {
            	I18NException.throwGSSException(GSSException.BAD_NAME, 0, 
            			xorText(""), 
            			new Integer [] {
    					new Integer(mechNamePlusInterProcessToken.length)});
            }
    	    
            byte [] interProcessToken = new byte[tokenLength];
            System.arraycopy(mechNamePlusInterProcessToken, tokenIndex, interProcessToken, 0, tokenLength);
            
            return importNameElement(interProcessToken, aMech);
    }

  // Import's name MUST have name type NT_EXPORT_NAME
  private GSSNameSpi importNameElement(byte[] bytes, Oid m) throws GSSException
  {
    return manager.createNameElement(bytes, GSSName.NT_EXPORT_NAME, m);
  }


  // Create a GSSNameSpi from a string.
  private GSSNameSpi createNameElement(String name, Oid nameType, Oid mechanism)
      throws GSSException
  {
     return manager.createNameElement(name, nameType, mechanism);
  }


  // Create a GSSNameImpl ourselves...
  GSSNameImpl(GSSManagerImpl aManager, GSSNameSpi nameElement)
  {
     manager = aManager;
     // get the name mechName
     Oid mech = nameElement.getMechanism();

     // put in the table 
     mechNames.put(mech, nameElement);

     // ensure this is the mechName for the object
     mechNameSpi = nameElement;

     // fill in the GSSNameImpl variables..
     nameType = nameElement.getStringNameType();
     nameString = nameElement.toString();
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
          xorVal = 67;
          break;

        case 1:
          xorVal = 33;
          break;

        case 2:
          xorVal = 101;
          break;

        case 3:
          xorVal = 37;
          break;

        default:
          xorVal = 25;
          break;
        }
        chars[ctr] = (char)(chars[ctr] ^ xorVal);
        ctr++;
      }
      return new String(chars);
    }
}
