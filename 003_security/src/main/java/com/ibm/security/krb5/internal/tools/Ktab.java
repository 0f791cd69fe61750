/*
 * Command-line tool that lists, adds or deletes key table entries. main lets parseArgs set action,
 * principal, password and keyTabName, then opens or creates the table into keyTab before
 * dispatching, so every action method depends on keyTab being set. Add and delete change the
 * in-memory table and then call save to write it back. Problems print a localized message and end
 * the process: status 1 for failed operations, status 0 for usage errors or a declined prompt.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class Ktab {

    public Ktab() {
    }

    public static void main(String[] args) {
	Ktab ktab = new Ktab();
	// With no arguments, the default key table is listed.
	if (args == null || args.length == 0)
	    ktab.action = 'l'; // list the KeyTabEntries
	else ktab.parseArgs(args);

	PropertyResource pr = PropertyResource.getGeneralInstance();

	try {
	    // Without -k the default table is used. Only an add may create it when it is missing; list
	    // or delete print a message and exit with status 0.
	    if (ktab.keyTabName == null) {
		ktab.keyTab = KeyTab.getInstance();
		if (ktab.keyTab == null) {
		    if (ktab.action == 'a') {
			ktab.keyTab = KeyTab.create();
		    } else {
			System.out.println(pr.getString(decode("")));
			System.exit(0);
		    }
		}
	    } else {
		// For a named table, every action except add requires the file to exist. Add opens the
		// table and creates it when getInstance returns null.
		if (ktab.action != 'a' && 
		    !(new File(ktab.keyTabName)).exists()) {
		    System.out.println(pr.getFormattedString(decode(""), new String[] { ktab.keyTabName }));
		    System.exit(0);
		} else {
		    ktab.keyTab = KeyTab.getInstance(ktab.keyTabName);
		}
		if (ktab.keyTab == null) {
		    ktab.keyTab = KeyTab.create(ktab.keyTabName);
		}
	    }
	} catch (RealmException e) {
	    System.out.println(pr.getFormattedString(decode(""), new String[] { e.toString()}));
	    System.exit(1);
	} catch (IOException e) {
	    System.out.println(pr.getFormattedString(decode(""), new String[] { e.toString()}));
	    System.exit(1);
	}

	// action keeps its zero default when no action option was given (for example, only -k name),
	// so usage is printed.
	switch (ktab.action) {
	case 'a':
	    ktab.addKeyTabEntry();
	    break;
	case 'd':
	    ktab.deleteKeyTabEntry();
	    break;
	case 'l':
	    ktab.listEntries();
	    break;
	default:
	    ktab.printUsage();
	    System.exit(0);
	}

    } // end of main

    /* parse the command line arguments */
    void parseArgs(String[] args) { 
	PropertyResource pr = PropertyResource.getGeneralInstance();
	for (int i=0; i <args.length; i++) {
	    Character option = null; 
	    // Only arguments of exactly two characters become options. Any other argument not consumed
	    // as an option's value is skipped silently.
	    if (args[i].length() == 2 &&
		args[i].startsWith("")) {
		option = new Character(args[i].charAt(1));
	    }

	    if (option != null) {
		switch (option.charValue()) {
		case 'A':
		case 'a':
		    action = 'a';
		    // -a requires a following principal. A second following argument becomes the password;
		    // otherwise password is null and addKeyTabEntry prompts for it.
		    if (i+1 < args.length &&
			!args[i+1].startsWith("")) {
			principal = args[i+1];
			i++;
		    } else {
			System.out.println(pr.getString(decode("")));
			printUsage();
			System.exit(0);
		    }
		    if (i+1 < args.length && !args[i+1].startsWith("")) {
			password = args[i+1];
			i++;
		    } else password = null;
		    break;
		    
		case 'D':
		case 'd':
		    action = 'd';
		    // -d requires a following principal, or the process prints a message and usage and
		    // exits with status 0.
		    if (i+1 < args.length &&
			!args[i+1].startsWith("")) {
			principal = args[i+1];
			i++;
		    } else {
			System.out.println(pr.getString(decode("")));
			printUsage();
			System.exit(0);
		    }
		    break;

		case 'L':
		case 'l':
		    action = 'l';
		    break;

		case 'K':
		case 'k':
		    if (i+1 < args.length &&
			!args[i+1].startsWith("")) {
			// If the value's first five characters match a decoded prefix, compared ignoring case,
			// that prefix is removed before the name is used.
			if (args[i+1].length() >= 5 &&
			    args[i+1].substring(0, 5).equalsIgnoreCase(decode(""))) {
			    keyTabName = args[i+1].substring(5);
			    i++;
			} else {
			    keyTabName = args[i+1];
			    i++;
			}
		    } else {
			System.out.println(pr.getString(decode("")));
			printUsage();
			System.exit(0);
		    }
		    break;
			
		default:
		    printUsage();
		    System.exit(0);
		} // switch
	    } 
	} // for
    } // end of parseArgs

    /* add a key table entry to a key table */
    void addKeyTabEntry() {
	PrincipalName princ = null; 
	PropertyResource pr = PropertyResource.getGeneralInstance();
	// convert principal name from String to PrincipalName type
	try {
	    // A principal without a realm gets the default realm from Config. A KrbException from
	    // either step ends the process with status 1.
	    princ = new PrincipalName(principal);
	    if (princ.getRealm() == null) {
		princ.setRealm(Config.getInstance().getDefaultRealm());
	    }
	} catch (KrbException e) {
	    System.out.println(pr.getFormattedString(decode(""), new String[] { principal }));
	    System.exit(1);
	} 
	// prompt for password if not passed in from the command line arguments
	if (password == null) {
	    // The password is read as one line from standard input after the prompt is flushed. An
	    // IOException exits with status 1.
	    try {
		BufferedReader fromUser =
		    new BufferedReader(new InputStreamReader(System.in));
		System.out.println(pr.getFormattedString(decode(""), new String[] { princ.toString() }));
		System.out.flush();
		password = fromUser.readLine();
	    } catch (IOException e) {
		System.out.println(pr.getString(decode("")));
		System.exit(1);
	    }
	} 
	
	// use the password to generate keys
	try {
	    // addEntry changes only the in-memory table and save writes it. The success messages print
	    // only after both return.
	    keyTab.addEntry(princ, password);
	    keyTab.save();
	    System.out.println(pr.getString(decode("")));
	    System.out.println(pr.getFormattedString(decode(""), new String[] { principal } ));   
	} catch (KrbCryptoException e) {
	    System.out.println(pr.getFormattedString(decode(""), new String[] { principal } ));
	    System.exit(1);
	} catch (IOException e) {
	    System.out.println(pr.getFormattedString(decode(""), new String[] { principal } ));
	    System.exit(1);
	}
    }

    /* list entries in a key table */
    void listEntries() { 
	PropertyResource pr = PropertyResource.getGeneralInstance();
	// get entries in the key table
	KeyTabEntry[] entries = keyTab.getEntries();
	// A null entry array is treated like an empty table. Both messages name KeyTab.tabName(), not
	// the name given with -k.
	if (entries != null && entries.length > 0) {
	    System.out.println(pr.getFormattedString(decode(""), new Object[] { new Integer(entries.length), KeyTab.tabName() }));
	    for (int i=0; i<entries.length; i++) {
		int keyNo = 0;
		// The key version comes from the entry's key when it has one, and from the entry itself
		// otherwise.
		if (entries[i].getKey() != null) 
		    keyNo = entries[i].getKey().getKeyVersionNumber();
		else
		    keyNo = entries[i].getKeyVersion(); 
		String princStr = entries[i].getService().toString();

		System.out.println(pr.getFormattedString(decode(""), new Object[] { new Integer(keyNo), princStr}));
	    }
	} else {
	    System.out.println(pr.getFormattedString(decode(""), new String[] { KeyTab.tabName() }));
	}

    }

    /* delete a key table entry from a key table */
    void deleteKeyTabEntry() {
	PrincipalName princ = null;
	PropertyResource pr = PropertyResource.getGeneralInstance();
	// convert principal name from String to PrincipalName type
	try {
	    princ = new PrincipalName(principal);
	    if (princ.getRealm() == null) {
		princ.setRealm(Config.getInstance().getDefaultRealm());
	    }

	    BufferedReader fromUser =
		new BufferedReader(new InputStreamReader(System.in));
	    
	    // Asks for confirmation, passing the principal, table name and a decoded answer hint into
	    // the prompt pattern.
	    System.out.println(pr.getFormattedString(decode(""), 
					new String[] 
					{ princ.toString(), 
					  KeyTab.tabName(),
					  decode("") }));
	    System.out.flush();
	    String ans = fromUser.readLine();
	    // Precedence makes this ans == null || (neither accepted answer matches). End of input or
	    // any other reply exits with status 0 before anything is deleted.
	    if (ans == null || !(ans.equalsIgnoreCase("")) &&
		!(ans.equalsIgnoreCase(decode("")))) {
		System.exit(0);
	    }

	} catch (KrbException e) {
	    System.out.println(pr.getFormattedString(decode(""), new String[] { e.toString() }));
	    System.exit(1);
	} catch (IOException e) {
	    System.out.println(pr.getFormattedString(decode(""), new String[] { e.toString() }));
	    System.exit(1);
	} 

	// deleteEntry changes only the in-memory table, so save must follow for the removal to
	// persist.
	keyTab.deleteEntry(princ);

	try {
	    keyTab.save();
	} catch (IOException e) {
	    System.out.println(pr.getFormattedString(decode(""), new String[] { e.toString() }));
	    System.exit(1);
	}

	System.out.println(pr.getString(decode("")));
    }



    /**
     * The usage pattern receives the command name plus five option texts.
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
						       decode("")});

	System.out.println(usageString);
    }

    KeyTab keyTab;
    /**
     * Set by parseArgs to 'a', 'd' or 'l', and stays zero when no action option is seen.
     */
    char action;
    String keyTabName;
    String principal;
    String password;

	/* undo the XOR applied to the string literals */
	private static String decode(String s){
		// Uses the same per-character XOR as Klist's decode but with its own five keys; for
		// example, index 3 uses key 67. Each class decodes only its own literals, so the two
		// methods are not interchangeable.
		char[] msg = s.toCharArray();
		int i = 0;
		while (i < msg.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 8;
				break;
			case 1:
				key = 9;
				break;
			case 2:
				key = 120;
				break;
			case 3:
				key = 67;
				break;
			default:
				key = 83;
				break;
			}
			msg[i] ^= key;
			i++;
		}
		return new String(msg);
	}
}
