/*
 * Keeps Kerberos credentials read from a cache file in memory and writes them back to that file.
 * open and getDefault resolve a path, return null unless the file already exists, and call load,
 * which parses the version, the optional header, the principal and every credential. openFile and
 * openDefault instead create the file through writeTo, which writes only a header and then reloads
 * it. The resolved path passes through the static cacheName field, and load records it in
 * cacheFile, which save and destroy later reuse. addCredential, the find methods and getTgt all
 * work on the in-memory credentials list, and save rewrites the whole file from that list.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.util.Vector;

public class FileCredentialsCache extends CredentialsCacheBase implements CredentialsCacheApi {

    // the file this cache was read from, and is saved to

    private String cacheFile;

    public int version;
    public CacheHeader header; // only v4
	public PrincipalName principal;
    public Realm realm;

    // Private Fields
    private Vector credentials;

    // Private constructor
    private FileCredentialsCache() {
    }

    // this open method takes a PrincipalName as input
    // if the PrincipalName is null, then the real
    // principal is taken from the cache file. If PrincipalName
    // is specified, then the principal in the cache file
    // is checked against the input PrincipalName.
    public static FileCredentialsCache open(PrincipalName principal, String path) {
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            if (path == null) {
                cacheName = getDefaultPath();
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(decode("")+Thread.currentThread().getName()+decode("")).out(Krb5Debug.CCACHE,decode("") + cacheName);
                }
            } else {
                // An explicit path is canonicalized, and canonicalPath gives null when neither the
                // file nor its parent directory exists; a null path uses getDefaultPath instead.
                cacheName = canonicalPath(path);
            }
            // A missing file ends the call with null rather than creating one, since creating a
            // file is the job of openFile and openDefault.
            if (cacheName == null || !(new File(cacheName).exists())){
                return null;
            }
			// A supplied principal is set before load, so load checks the file's principal against
			// it instead of adopting the one in the file.
			if (principal != null){
				cache.principal = principal;
                cache.realm = cache.principal.getRealm();
			}
			cache.load(cacheName);
			return cache;
        } catch (IOException exc) {
            // IO and Kerberos failures are printed and end in a null result, the same result as a
            // missing file.
            System.out.println(exc);
        } catch (KrbException exc) {
            System.out.println(exc);
        }
        return null;
    }

    /**
     * Uses the default location and takes the principal from the file.
     */
    public static FileCredentialsCache getDefault(){
        return open(null, null);
    }


    /**
     * Creates or truncates the file at path, writes only a header for principal and loads it back;
     * returns null if the path can't be resolved or writing fails.
     */
    static FileCredentialsCache openFile(PrincipalName principal, String path) {
        FileCredentialsCache cache = null;
        try {
            cache = new FileCredentialsCache();
            cacheName = canonicalPath(path);
            if (cacheName == null) return null;
            cache.writeTo(principal, cacheName);
        } catch (IOException exc) {
            return null;
        } catch (KrbException exc) {
            return null;
        }
        return cache;
    }

    /**
     * Same as openFile but for the default path.
     */
    static FileCredentialsCache openDefault(PrincipalName principal) {
        FileCredentialsCache cache = null;
        try {
            cache = new FileCredentialsCache();
            cacheName =  getDefaultPath();
            cache.writeTo(principal, cacheName);
        } catch (IOException exc) {
            return null;
        } catch (KrbException exc) {
            return null;
        }
        return cache;
    }

    boolean exists(String path){
        File f = new File(path);
        if (f.exists())
            return true;
        else
            return false;
    }

    /**
     * principal must not be null, because getRealm is called on it at once.
     */
    synchronized void writeTo(PrincipalName principal, String path)
        throws IOException, KrbException {
        this.principal = principal;
        this.realm = this.principal.getRealm();
        String conf = null;
        int kerbv = -1;
        try{
            // The configured value must parse to a number from 1 to 4; a value out of range, one
            // that won't parse, or any exception while reading it leaves kerbv at -1.
            conf = Config.getInstance().getDefault(decode(""), decode(""));
            if (conf != null){
                kerbv = Integer.parseInt(conf);
                if ((kerbv < 1)||(kerbv > 4)){
                    if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                        new Krb5Debug(decode("")+Thread.currentThread().getName()+decode("")).out(Krb5Debug.CCACHE,decode("") + kerbv);
                    }
                    kerbv = -1;
                }
            }
        } catch(Exception e){
            kerbv = -1;
        }
        // The fallback gives version 1283; otherwise version is 1280 plus the setting, so a
        // setting of 4 gives 1284, the only version for which load reads a cache header.
        if (kerbv == -1){
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(decode("")+Thread.currentThread().getName()+decode("")).out(Krb5Debug.CCACHE,decode(""));
            }
            version = 1283;
        } else {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(decode("")+Thread.currentThread().getName()+decode("")).out(Krb5Debug.CCACHE,decode("") + kerbv);
            }
            version = 1280 + kerbv;
        }
        // FileOutputStream truncates an existing file, so any credentials in it are lost; the
        // reload that follows finds no credentials and sets cacheFile to path.
        FileOutputStream cache_os = new FileOutputStream(path);
        CacheOutputStream output =
            new CacheOutputStream(cache_os, version);
        output.writeHeader(this.principal);
        output.close();
		load(path);
    }

    // load Kerberos credentials from a cache file
    synchronized void load(String path) throws IOException, KrbException {
        // Reads in file order: the version, a cache header only for 1284, the principal, and then
        // credentials until the stream reports nothing available.
        CacheInputStream input =
            new CacheInputStream(new FileInputStream(path));
        cacheFile = path;
        version = input.readVersion();
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(decode("")+Thread.currentThread().getName()+decode("")).out(Krb5Debug.CCACHE,decode("") + Integer.toHexString(version));
        }
        // Only 1281 to 1284 pass; the error shows the version in hex, so 1283 appears as 503.
        if (version != 1283 &&
            version != 1284 &&
            version != 1281 &&
            version != 1282) {
            input.close();
            I18NException.throwIOException(decode(""), new String[]{decode("") + Integer.toHexString(version)});
        }
        if (version == 1284)
            header = input.readCacheHeader();
        else
            header = null;
        PrincipalName temp_principal = input.readPrincipal();
        // With a preset principal the file's principal must match or loading fails; otherwise the
        // file's principal is adopted.
        if (principal != null) {
            if (!principal.match(temp_principal)) {
                input.close();
                I18NException.throwIOException(decode(""));
            }
        } else
            principal = temp_principal;
        realm = principal.getRealm();
        // A new Vector replaces any earlier list, so calling load again discards credentials added
        // since the last save.
        credentials = new Vector();
        while (input.available() > 0) {
            credentials.addElement(input.readCredential());
        }
        input.close();
    }

    // append this Kerberos TGT or service ticket to credentials.
    // if this is a duplicate, only the most currently valid one is saved
    public void addCredential(Credential d) {
        // if this is the first credentails, directly add it.
        if(credentials.isEmpty()) {
            credentials.addElement(d);
        } else {
            // An entry matches when its server name parts and realm are equal, ignoring case. A
            // new credential whose end time is equal or later replaces the entry: the old one is
            // removed and the new one appended at the end. An older one is dropped. Example: an
            // entry ending at 100 followed by a new one ending at 200 leaves only the new one, now
            // last in the list.
            boolean found = false;
			for(int i = 0; i < credentials.size(); i++) {
                Credential copy = (Credential)credentials.elementAt(i);
                if(sameNames(d.serverName.getNameStrings(), copy.serverName.getNameStrings()) &&
                   d.serverName.getRealmString().equalsIgnoreCase(copy.serverName.getRealmString())) {
                        found = true;
                        // as long as endtime greater than, this one is more recent!
                        if (d.endTime.getTime()>= copy.endTime.getTime()) {
                           if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                                new Krb5Debug(decode("")+Thread.currentThread().getName()+decode("")).out(Krb5Debug.CCACHE,decode(""));
                            }
                            credentials.removeElementAt(i);
                            credentials.addElement(d);
                    } 	
                }
            }
            // A credential with no matching entry is appended.
            if (!found) {
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(decode("")+Thread.currentThread().getName()+decode("")).out(Krb5Debug.CCACHE,decode(""));
                }
                credentials.addElement(d);	
            }
        }	
    }

    public PrincipalName getPrincipal() {
        return principal;
    }

    // CredentialsCache API's
    public synchronized void save()
        throws IOException, Asn1Exception {
        // Rewrites the file from scratch at cacheFile, using the version from load or writeTo.
        // Credentials follow the header in list order, and an empty list writes the header alone,
        // because getCredentials returns null then.
        FileOutputStream cache_os = new FileOutputStream(cacheFile);
        CacheOutputStream output =
            new CacheOutputStream(cache_os, version);
        output.writeHeader(principal);
        Credential[] tempCreds;
        if((tempCreds = getCredentials()) !=null) {
            for(int i = 0; i < tempCreds.length; i++)
                output.writeCredential(tempCreds[i]);
        }
        output.close();
    }

    /**
     * Name parts are compared pairwise, ignoring case; different counts never match, and two empty
     * arrays do match.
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
     * Returns a new array, so changing it does not change the list; an empty cache gives null
     * rather than an empty array.
     */
    public Credential[] getCredentials() {
		if (credentials.isEmpty()) {
			return null;
		} else {
			Credential[] tempCreds = new Credential[credentials.size()];
			for(int i = 0; i < credentials.size(); i++) 
				tempCreds[i] = (Credential)credentials.elementAt(i);
			return tempCreds;
		}
	}

    /**
     * With null options this is findCredential. Otherwise it returns the first credential in list
     * order whose server matches, whose realm string exactly equals the client realm's string, and
     * whose flags match options. This realm test is case-sensitive, unlike the case-insensitive
     * match in addCredential.
     */
    public Credential findCredentialWithOptions(LoginOptions options, PrincipalName server,
                                                Realm clientRealm) {
        if(options == null)
            return findCredential(server, clientRealm);
        Credential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        for (int i = 0; i < creds.length; i++) {
            if (server.match(creds[i].serverName) &&
                clientRealm.toString().equals(creds[i].realm.toString()) &&
                creds[i].flags.match(options)) {
                return creds[i];
            }
        }
        return null;
    }

    /**
     * Returns the first credential in list order whose server matches and whose realm string
     * exactly equals the client realm's string.
     */
    public Credential findCredential(PrincipalName server,
                                     Realm clientRealm) {
        Credential[] creds;
        if ((creds = getCredentials()) == null) {
            return null;
        }
        for (int i = 0; i < creds.length; i++) {
            if (server.match(creds[i].serverName) &&
                clientRealm.toString().equals(creds[i].realm.toString()))
                return creds[i];
        }
        return null;
    }

    /**
     * Scans from the end of the list, so when several entries qualify, the one appended last is
     * returned; the test is a prefix check on the server name's string form.
     */
    public Credential getTgt() {
        Credential[] creds;
        if ((creds = getCredentials()) == null) {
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
     * Clears the in-memory state first. The file is deleted only when the property read by
     * CachePropertyAction is set and starts with the expected prefix, so an unset property leaves
     * the file on disk.
     */
    public void destroy() {
        credentials = null;
        principal = null;
        realm = null;
        String stream = (String)AccessController.doPrivileged(
                                new CachePropertyAction(this));
        if (stream == null || !stream.startsWith(decode("")))
            return;
        File cFile = new File(cacheFile);
        if (cFile.exists()) {
            cFile.delete();
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(decode("")+Thread.currentThread().getName()+decode("")).out(Krb5Debug.CCACHE,decode("") + cacheFile);
            }
        }
    }

    /**
     * The path property is tried first: a five-character prefix is stripped when present, compared
     * ignoring case, and the rest is canonicalized. Only when no usable path results is one built
     * from the directory property, or the fallback directory property if that is unset, plus a
     * base file name.
     */
    public static String getDefaultPath() {
        String dir = null;
        String file = decode("");
        String ccPath = (String)AccessController.doPrivileged(new CachePathPropertyAction());
        if (ccPath != null) {
            if (ccPath.length() >= 5 &&
                ccPath.substring(0, 5).equalsIgnoreCase(decode("")))
                ccPath = ccPath.substring(5);
            ccPath = canonicalPath(ccPath);
        }
        if (ccPath == null) {
            String user = (String)AccessController.doPrivileged(new UserPropertyAction());
            dir = (String)AccessController.doPrivileged(new DirPropertyAction());
            if (dir == null)
                dir = (String)AccessController.doPrivileged(new FallbackDirPropertyAction());
            // When a user name is known it is appended directly to the base name; otherwise the
            // base name stands alone.
            file = user!=null?file+""+ user : file;
            ccPath = dir + File.separator + file;
        }
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(decode("")+Thread.currentThread().getName()+decode("")).out(Krb5Debug.CCACHE,decode("") + ccPath);
        }
        return ccPath;
    }

    /**
     * Accepts a path whose file exists or whose parent is an existing directory, so a file not yet
     * created in a real directory passes. A null path, a canonicalization failure, or a path
     * meeting neither test gives null.
     */
    static String canonicalPath(String path) {
        File tmp = null;
        String cPath = null;
        if(path == null) return cPath;
        try {
            tmp = new File(path);
            cPath = tmp.getCanonicalPath();
            if (!((new File(cPath)).exists()) &&
                !((new File((new File(cPath)).getParent())).isDirectory())) {
                cPath = null;
            }
        } catch (IOException sExc) {
            cPath = null;
        }
        return cPath;
    }

    /**
     * XORs each character with a key picked by its position modulo 5; because XOR undoes itself,
     * running the result through again gives back the input.
     */
    private static String decode(String src){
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
					key = 20;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 111;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 78;
					break;
			}
			dst[i] = (char)(dst[i] ^ key);
		}
		return new String(dst);
	}
}
