/*
 * Sets up the GSS-API security provider: the constructor hands a name, the version 1.42 and an
 * info string to the Provider superclass, runs ProviderSetupAction on this instance with
 * privileges, then logs under the provider category. Static helpers return the provider name,
 * class name and the Kerberos OID held by GSSManagerImpl.
 */
package com.ibm.security.jgss;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.Oid;

/**
 * The security provider for the Java GSS-API implementation.
 */
public final class IBMJGSSProvider extends Provider
{
    private static final String className = "";
    private static final String info = "";
    private static final double version = 1.42;
    private static final long serialVersionUID = 6437681802234928047L;
    private static final String krb5FactoryClassName = "";

    /**
     * Constructor for the security provider.
     */
    public IBMJGSSProvider()
    {
        super(xorText(""), version, xorText(""));
        // Privileged, so setup is checked against this code's permissions rather than every
        // caller's.
        AccessController.doPrivileged(new ProviderSetupAction(this));
        Debug debug = new Debug();
        debug.out(Debug.OPTS_CAT_PROVIDER, xorText(""));
    }

    static final String getProviderName()
    {
        return xorText("");
    }

    static final Oid getKrb5Oid()
    {
        // Stays null if GSSManagerImpl's static initializer caught an exception.
        return GSSManagerImpl.MECH_TYPE_KRB5;
    }

    static String getClassName()
    {
        return xorText("");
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
        // The key cycles every five characters; index 7 gives 7 % 5 = 2, so 94.
        switch(ctr % 5)
        {
        case 0:
          xorVal = 25;
          break;

        case 1:
          xorVal = 24;
          break;

        case 2:
          xorVal = 94;
          break;

        case 3:
          xorVal = 59;
          break;

        default:
          xorVal = 18;
          break;
        }
        chars[ctr] = (char)(chars[ctr] ^ xorVal);
        ctr++;
      }
      return new String(chars);
    }
}
