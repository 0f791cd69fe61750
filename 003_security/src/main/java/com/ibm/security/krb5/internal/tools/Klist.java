/*
 * Command-line tool that prints either a credentials cache or a key table. main creates one Klist
 * and lets parseArgs set the shared fields mode, options, showAddresses and cacheName. It then
 * opens the default or named store into the cache field and calls the matching list method. So
 * parsing must come before opening, and opening before listing. The list methods cast cache to the
 * type that mode implies and print each line through PropertyResource formatted messages, with
 * every message key and fixed text passed through decode first.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.CredentialsCacheBase;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.net.InetAddress;
import java.util.Date;

public class Klist {
 
    /* public constructor */
    public Klist() {
    }

    /**
     * With no arguments, mode becomes 'c', so the default credentials cache is listed.
     */
    public static void main(String[] args) { 
	Klist klist = new Klist(); 
	if (args == null || args.length == 0)
	    klist.mode = 'c';
	else klist.parseArgs(args);

	switch (klist.mode) {
	case 'c':
	    // When no name was given, the default instance is opened and its name is recorded, so the
	    // listing header and any error message have a name to show.
	    if (klist.cacheName == null) {
		klist.cache = CredentialsCacheBase.getInstance();
		klist.cacheName = CredentialsCacheBase.cacheName();
	    } else klist.cache = CredentialsCacheBase.getInstance(klist.cacheName);
	    // A null cache means nothing could be opened, and printError reports it using cacheName.
	    if (klist.cache != null) {
		klist.listCacheCredentials();
	    } else {
		klist.printError(decode(""));
	    }
	    break;
	case 'k':
	    // Mirrors the credentials branch, but for the key table, so listKeyTabEntries can cast
	    // cache to KeyTab.
	    if (klist.cacheName == null) { 
		klist.cache = KeyTab.getInstance();
		klist.cacheName = KeyTab.tabName();
	    } else klist.cache = KeyTab.getInstance(klist.cacheName); 
	    if (klist.cache != null) {
		klist.listKeyTabEntries();
	    } else {
		klist.printError(decode(""));
	    }
	    break;
	// mode keeps its zero default when parseArgs saw neither -c nor -k.
	default:
	    // no -c or -k option: print usage if a name was given,
	    // otherwise list the default credentials cache
	    if (klist.cacheName != null) {
		klist.printUsage();
		break;
	    } else {
		klist.cache = CredentialsCacheBase.getInstance();
		klist.cacheName = CredentialsCacheBase.cacheName();
	    }
	    if (klist.cache != null) {
		klist.listCacheCredentials();
	    } else {
		klist.printError(decode(""));
	    }
	}
    }

    /* parse the command line arguments */
    void parseArgs(String[] args) {

	for (int i=0; i <args.length; i++) {
	    if (args[i].length() >= 2 &&
		args[i].startsWith("")) {
		// Only the second character selects the option, so any further characters are ignored. An
		// unrecognised letter prints usage and ends the process with status 0.
		switch (new Character(args[i].charAt(1))) {
		case 'K':   /* display keys */
		    // -K and -f both write options[1], so the later one wins. For example, -k -f -K shows
		    // keys, while -k -K -f shows none.
		    options[1] = 'K';
		    break;
		case 'a':   /* display addresses */
		    showAddresses = true;
		    break;
		case 'c':   /* list credentials cache */
		    mode = 'c';
		    break;
		case 'e':   /* display keytab encryption type */
		    options[0] = 'e';
		    break;
		case 'f':   /* display credential flags */
		    options[1] = 'f';
		    break;
		case 'k':   /* list key table */
		    mode = 'k';
		    break;
		case 't':   /* display timestamps */
		    options[2] = 't';
		    break;
		default:
		    printUsage();
		    System.exit(0);
		} // switch
	    } else if (!args[i].startsWith("")
		       && i == args.length - 1) {
		cacheName = args[i];
	    } else {
		printUsage();
		System.exit(0);
	    } // end of if
	   
	} // end of for
    }

    /* list entries in a key table along with optional key,
       optional timestamp and optional encryption type
     */
    void listKeyTabEntries() { 
	// The cast holds because main stores a KeyTab in cache whenever mode is 'k'.
	KeyTabEntry[] entries = ((KeyTab)cache).getEntries();
	PropertyResource pr = PropertyResource.getGeneralInstance();
	System.out.println(pr.getFormattedString(decode(""), new Object[] { cacheName,
							     new Integer(entries.length)}));
	// After the header with the table name and entry count, an empty table prints nothing more.
	if (entries.length == 0) return;

	for (int i=0; i < entries.length; i++) { 
	    // Entries are numbered from 1 (i+1) and shown with their service principal and key
	    // version.
	    System.out.println(pr.getFormattedString(decode(""), new Object[] { new Integer(i+1),
								      entries[i].getService().toString(),
								      new Integer(entries[i].getKeyVersion())}));
	    // if the 'e' option is set, display keytab encryption type
	    if (options[0] == 'e') {
		String enc_type = keyTypeName(entries[i].getKeyType()); 
		System.out.println(pr.getFormattedString(decode(""), new Object[] { enc_type }));
	    }
	    // if the 'K' option is set, display keys in key table
	    if (options[1] == 'K') {
		System.out.println(pr.getFormattedString(decode(""), new String[] { entries[i].getKeyString() }));
	    }
	    // if the 't' option is set, display timestamps in key table
	    if (options[2] == 't') {
		java.util.Date time = entries[i].getTimeStamp().toDate();
		System.out.println( pr.getFormattedString(decode(""), new Date[] { time }) ); 
	    }
	}

    }

    /* list the credentials cache */
    void listCacheCredentials() { 

	// The cast holds because main stores a CredentialsCacheBase in cache for mode 'c' and the
	// default case.
	Credential[] credentials = ((CredentialsCacheBase)cache).getCredsList();
	String princName = ((CredentialsCacheBase)cache).getPrimaryPrincipal().toString();
	int num_credentials = 0;
	// A null credential list counts as zero credentials; the header still prints, then the method
	// returns.
	if (credentials != null) {
	    num_credentials = credentials.length;
	}
	PropertyResource pr = PropertyResource.getGeneralInstance();
	System.out.println(pr.getFormattedString(decode(""), new Object[] { cacheName, princName, new Integer(num_credentials) } ));
	if (num_credentials == 0) return;

	Date startTime = null, endTime = null;
	String princ = null;

	for (int i=0; i<num_credentials; i++) {
	    startTime = credentials[i].getStartTime().toDate();
	    endTime = credentials[i].getEndTime().toDate();
	    // A credential whose service principal raises RealmException is skipped entirely, but
	    // numbering still uses i+1. If the second of three fails, entries 1 and 3 are printed.
	    try {
		princ = credentials[i].getServicePrincipal().toString();
	    } catch(RealmException e) {
		continue;
	    }
	    System.out.println(pr.getFormattedString(decode(""), new Object[] { new Integer(i+1), princ, startTime, endTime} ));
	    // if the 'e' option is set, display credentials encryption type
	    if (options[0] == 'e') {
		String enc_type = keyTypeName(credentials[i].getEType()); 
		System.out.println(pr.getFormattedString(decode(""), new Object[] { enc_type } ));
	    }
	    // if the 'f' option is set, display credentials flags
	    if (options[1] == 'f') { 
		String flags = credentials[i].getTicketFlags().toString(); 
		System.out.println(pr.getFormattedString(decode(""), new Object[] { flags }));
	    }
	    // if the 'a' option is set, display addresses in credentials 
	    if (showAddresses) {
		String addr = null;
		InetAddress[] inetAddresses = null;
		int count = 0;
		HostAddresses hostAddr = credentials[i].getAddresses();
		// Missing address data counts as zero. The count line still prints, and that credential's
		// output ends there.
		if (hostAddr != null) {
		    inetAddresses = hostAddr.getInetAddresses();
		}
		if (inetAddresses != null)
		    count = inetAddresses.length;
		System.out.println(pr.getFormattedString(decode(""), new Object[] { new Integer(count) }));
		if (count == 0) continue;
		for (int j=0; j < count; j++) {
		    // A lookup exception is swallowed. The toString form is used only while addr is still
		    // null, because addr is not reset between addresses.
		    try {
			addr = inetAddresses[j].getHostName();
		    } catch (Exception e) {
		    }
		    if (addr == null) {
			addr = inetAddresses[j].toString();
		    }
		    System.out.println(pr.getFormattedString(decode(""), new Object[] { addr }));
		}
	    }
	}

    }

    /**
     * errString is a format pattern whose single argument is the cache name, or a localized
     * fallback text when no name is known.
     */
    void printError(String errString) {
	PropertyResource pr = PropertyResource.getGeneralInstance();
	String cachenm = cacheName;
	if (cachenm == null) cachenm = pr.getString(decode(""));
	System.out.println(pr.getFormattedString(errString, new String[] { cachenm}));
    }

    /* rearrange a date string into month, day, year and time */
    String formatTime(String str) {
	return (str.substring(4, 7) + " " +
		str.substring(8, 10) + decode("") +
		str.substring(24) + " " + 
		str.substring(11, 16));
    }

    /**
     * Joins two formatted patterns. The first receives the command name plus seven option texts;
     * the second receives an empty first argument followed by eight more texts.
     */
    void printUsage() {
	PropertyResource pr = PropertyResource.getGeneralInstance();
	String cmd = decode("");
	String usageString = pr.getFormattedString(decode(""),
					new String[] { cmd,
						       decode(""),
						       decode(""),
						       decode(""),
						       decode(""),
						       decode(""),
						       decode(""),
						       decode("") } );
	usageString = usageString + pr.getFormattedString(decode(""),
					new String[] { "",
						       decode(""),
						       decode(""),
						       decode(""),
						       decode(""),
						       decode(""),
						       decode(""),
						       decode(""),
						       decode("")});
	System.out.println(usageString);
    }

    /* get the encryption type name */
    String keyTypeName(int keyType) {
	// Types without a case, such as 8 or 19, fall to the default and get the localized text
	// returned for that key. Cases 4 and 6 return a literal without decoding.
	switch (keyType) {
	case 0: return decode("");
	case 1: return decode("");
	case 2: return decode("");
	case 3: return decode("");
	case 4: return "";
	case 5: return decode("");
	case 6: return "";
	case 7: return decode("");
	case 9: return decode("");
	case 10: return decode("");
	case 11: return decode("");
	case 12: return decode("");
	case 13: return decode("");
	case 14: return decode("");
	case 15: return decode("");
	case 16: return decode("");
	case 17: return decode("");
	case 18: return decode("");
	case 23: return decode("");
	case 24: return decode("");
	default:
	    PropertyResource pr = PropertyResource.getGeneralInstance();
	    return pr.getString(decode(""));
	}
    }

    Object cache;
    /**
     * Slot 0 holds 'e', slot 1 holds 'K' or 'f', and slot 2 holds 't'. An unset slot keeps the
     * zero char, so its test fails.
     */
    char options[] = new char[3];
    String cacheName;
    char mode;            /* c - list credentials cache; k - list key table */
    private boolean showAddresses = false;

    /* undo the XOR applied to the string literals */
	private static String decode(String s){
		// Each character is XORed with a key chosen by its index modulo 5, so the keys repeat
		// every five characters. For example, index 7 gives 7 % 5 = 2 and uses key 57. Length is
		// unchanged, and applying decode twice returns the input.
		char[] msg = s.toCharArray();
		int i = 0;
		while (i < msg.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 30;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 57;
				break;
			case 3:
				key = 96;
				break;
			default:
				key = 121;
				break;
			}
			msg[i] ^= key;
			i++;
		}
		return new String(msg);
	}
}
