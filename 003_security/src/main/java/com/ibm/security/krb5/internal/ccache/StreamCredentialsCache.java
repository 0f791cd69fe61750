package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Other Crendetials Cache tied to stream based I/O
 * @see com.ibm.security.krb5.internal.ccache.CredentialsCacheBase
 *
 */
public class StreamCredentialsCache extends CredentialsCacheBase {
    private int version = 1283;
    private CacheHeader header;
    private PrincipalName principal;
    private Realm realm;
    private Vector credentials = new Vector();
    private CacheInputStream input = null;
    private CacheOutputStream output = null;

    /**
     * Construct a StreamCredentialsCache from an InputStream
     *
     * @param p -- PrincipalName of user, can be null
     * @param s -- Generic Input Stream source
     */
    public StreamCredentialsCache(PrincipalName p, InputStream s)
        throws IOException, KrbException {
        if (s != null)
            input = new CacheInputStream(s);
        else
            I18NException.throwIllegalArgumentException(decode(""));
        principal = p;
        readHeader();
    }

    /**
     * Construct a StreamCredentialsCache from an OutputStream
     *
     * @param p -- PrincipalName of user.
     * @param s -- Generic Output Stream destination
     */
    public StreamCredentialsCache(PrincipalName p, OutputStream s) {
        if (s != null)
            output = new CacheOutputStream(s);
        else
            I18NException.throwIllegalArgumentException(decode(""));
        
        if (p != null)
            principal = p;
        else
            I18NException.throwIllegalArgumentException(decode(""));
    }

    /**
     * Construct a StreamCredentialsCache from an InputStream and OutputStream
     *
     * @param p -- PrincipalName of user, can be null
     * @param ds -- Generic Input Stream source
     * @param os -- Generic Output Stream destination
     */
    public StreamCredentialsCache(PrincipalName p, InputStream ds,
                                  OutputStream os)
        throws IOException, KrbException {
        this(p, ds);
        output = new CacheOutputStream(os);
    }

    private synchronized void readHeader() throws KrbException,
        IOException {
        version = input.readVersion();
        if (version != 1283 &&
            version != 1284 &&
            version != 1281 &&
            version != 1282) {
            I18NException.throwIOException(decode(""), new String[]{decode("") + Integer.toHexString(version)});
        }
        if (version == 1284)
            header = input.readCacheHeader();
        else
            header = null;
        PrincipalName temp_principal = input.readPrincipal();
        if (principal != null) {
            if (!principal.match(temp_principal)) {
                I18NException.throwIOException(decode(""));
            }
        } else
            principal = temp_principal;
        realm = principal.getRealm();
        while (input.available() > 0) {
            credentials.addElement(input.readCredential());
        }
    }

    /**
     * Add a credential to this cache. Credentials added here are
     * written out by the save() method.
     * If a duplicate is found, the most up to date credentials will
     * be chosen to add to cache.
     *
     * @param d -- Credentials object to add to cache
     */
    public void addCredential(Credential d) {
        if (d == null)
            I18NException.throwIllegalArgumentException(decode(""));
        
        if (credentials.isEmpty()){
            credentials.addElement(d);
        } else {
            boolean found = false;
            for ( int i = 0; i < credentials.size(); i++) {
                Credential copy = (Credential)credentials.elementAt(i);
                if ( sameNames( d.serverName.getNameStrings(),
                                copy.serverName.getNameStrings()) &&
                     d.serverName.getRealmString().equalsIgnoreCase( copy.serverName.getRealmString())){
                    found = true;
                    if (d.endTime.getTime() >= copy.endTime.getTime()){
                        if (Krb5Debug.on(Krb5Debug.CCACHE)){
                            new Krb5Debug(decode("")+Thread.currentThread().getName()+decode("")).out(Krb5Debug.CCACHE,decode(""));
                        }
                        credentials.removeElementAt(i);
                        credentials.addElement(d);
                    }
                }
            }
            if (!found) {
                if (Krb5Debug.on(Krb5Debug.CCACHE)){
                    new Krb5Debug(decode("")+Thread.currentThread().getName()+decode("")).out(Krb5Debug.CCACHE,decode(""));
                }
                credentials.addElement(d); 
            }
        }
    }

    /**
     * @return PrincipalName plugged into this cache
     */
    public PrincipalName getPrincipal() {
        return principal;
    }

    /**
     * If an OutputStream was plugged into this cache, 
     * this method will fill the store with all the credentials
     *
     * @see #addCredential(Credential)
     */
    public synchronized void save() throws IOException, KrbException {
        if (output == null){
            I18NException.throwIOException(decode(""));
        }
        output.writeHeader(principal);
        Credential[] tempCreds;
        if((tempCreds  = getCredentials()) != null) {
            for(int i = 0; i < tempCreds.length; i++)
                output.writeCredential(tempCreds[i]);
        }
    }

    /**
     * @param names1
     * @param names2
     * @return boolean
     */
    boolean sameNames(String[] names1, String[] names2) {
        if (names1.length != names2.length)
            return false;
        for (int i = 0; i < names1.length; i++)
            if (!names1[i].equalsIgnoreCase(names2[i]))
                return false;
        return true;
    }

    /**
     * Gets the list of credentials currently plugged into this cache
     *
     * @return Credential[], or null when the cache is empty
     */
    public Credential[] getCredentials() {
        if (credentials.isEmpty()) {
            return null;
        } else {
            Credential[] temp = new Credential[credentials.size()];
            for(int i = 0; i < credentials.size(); i++)
                temp[i] = (Credential)credentials.elementAt(i);
            return temp;
        }
    }

    /**
     * @param options
     * @param s
     * @param r
     * @return
     */
    public Credential findCredentialWithOptions(LoginOptions options, PrincipalName s,
                                                Realm r) {
        if(options == null)
            return findCredential(s, r);
        Credential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        for (int i = 0; i < creds.length; i++) {
            if (s.match(creds[i].serverName) &&
                r.toString().equals(creds[i].realm.toString()) &&
                creds[i].flags.match(options)) {
                return creds[i];
            }
        }
        return null;
    }

    /**
     * @param s
     * @param r
     * @return
     */
    public Credential findCredential(PrincipalName s, Realm r) {
        Credential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        for (int i = 0; i < creds.length; i++) {
            if (s.match(creds[i].serverName) &&
                r.toString().equals(creds[i].realm.toString()))
                return creds[i];
        }
        return null;
    }

    /**
     * searches through cache for a TGT, starting with the newest entry
     */
    public Credential getTgt() {
        Credential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        for (int i = creds.length - 1; i >= 0; i--) {
            if (creds[i].serverName.toString().startsWith(decode(""))) {
                return creds[i];
            }
        }
        return null;
    }

    /**
     * Drops the credentials, the principal and the streams of this cache.
     */
    public void destroy() {
        credentials = null;
        principal = null;
        realm = null;
        input = null;
        output = null;
    }


    private static String decode(String src) {
        int len;
        int i;
        int key;
        char[] dst;
        dst = src.toCharArray();
        i=0;
        // XOR every character with a key that rotates over five values
        for(len=dst.length; i<len ; i++){
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 35;
                    break;
            }
            dst[i] = (char)(dst[i] ^ key);
        }
        return new String(dst);
    }
}
