/*
 * Loads a Kerberos keytab file into an in-memory list of entries, answers key lookups by service
 * principal, edits that list and writes it back. A single static instance and the static tabPath
 * are shared by all callers. getInstance reuses the cached instance only when the requested
 * absolute path equals tabPath ignoring case. loadFile, getDefaultKeyTab and create all overwrite
 * tabPath, and save writes to whatever tabPath holds at the moment it is called. Lookups scan from
 * the end of the list backward, so an entry appended later wins over an earlier one for the same
 * principal.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.util.StringTokenizer;
import java.util.Vector;

public class KeyTab implements KeyTabOutput {
    private static KeyTab instance;
    private static String tabPath;
    int version;
    private Vector entries;

    private KeyTab(String filename) throws IOException, RealmException {
        // 1282 is 0x0502, the format version written by save and createVersion; loadEntries
        // replaces it with the version read from the file.
        this.version = 1282;
        this.entries = new Vector();
        this.loadFile(filename);
    }

    private KeyTab(String filename, boolean load) throws IOException, RealmException {
        this.version = 1282;
        this.entries = new Vector();
        if (filename == null) {
            filename = getDefaultKeyTab();
        }

        if (load) {
            this.loadFile(filename);
        } else {
            // No file is read here, so tabPath is set directly so that a later save knows where to
            // write.
            tabPath = filename;
        }
    }

    protected KeyTab() {
        this.version = 1282;
        this.entries = new Vector();
    }

    public static KeyTab getInstance(String name) {
        String path = stripPrefix(name);
        // stripPrefix returns null only for a null name, so a null name falls back to the default
        // keytab.
        return path == null ? getInstance() : getInstance(new File(path));
    }

    public static KeyTab getInstance(File file) {
        try {
            // A missing file clears the shared instance, so a later call cannot return a table for
            // a file that no longer exists.
            if (!file.exists()) {
                if (Krb5Debug.on(Krb5Debug.KTAB)) {
                    new Krb5Debug(decode("") + Thread.currentThread().getName() + decode(""))
                            .out(Krb5Debug.KTAB, decode("") + file.getName());
                }

                instance = null;
            } else {
                String absolutePath = file.getAbsolutePath();
                // The comparison ignores case, so a path that differs only in letter case reuses
                // the cached table instead of reloading it.
                if (instance == null || !tabPath.equalsIgnoreCase(absolutePath)) {
                    instance = new KeyTab(absolutePath);
                }

                return instance;
            }
        } catch (IOException e) {
            if (Krb5Debug.on(Krb5Debug.KTAB)) {
                new Krb5Debug(decode("") + Thread.currentThread().getName() + decode(""))
                        .out(Krb5Debug.KTAB, decode("") + e.toString());
            }

            // A read failure clears the cached table and returns null to the caller rather than
            // throwing.
            instance = null;
        } catch (RealmException e) {
            instance = null;
        }

        return instance;
    }

    public static KeyTab getInstance() {
        try {
            // getDefaultKeyTab overwrites tabPath before the path comparison in getInstance(File)
            // runs; any exception, including one from resolving the default, yields null.
            instance = getInstance(new File(getDefaultKeyTab()));
        } catch (Exception e) {
            instance = null;
        }

        return instance;
    }

    public static String getDefaultKeyTab() {
        // Resolution order: the first privileged lookup, then the configuration default, then the
        // second and third privileged lookups with a fixed file name appended, and finally a fixed
        // name under the root separator.
        tabPath = (String)AccessController.doPrivileged(new KeyTabPropertyAction());
        if (tabPath == null) {
            try {
                String names = Config.getInstance().getDefault(decode(""), decode(""));
                if (names != null) {
                    StringTokenizer tokenizer = new StringTokenizer(names, " ");

                    while(tokenizer.hasMoreTokens()) {
                        String token = tokenizer.nextToken();
                        // stripPrefix returns null only for null input and tokens are never null,
                        // so the first space-separated token is always the one used.
                        tabPath = stripPrefix(token);
                        if (tabPath != null) {
                            break;
                        }
                    }
                }
            } catch (KrbException e) {
                tabPath = null;
            }

            if (tabPath != null) {
                return tabPath;
            }

            tabPath = (String)AccessController.doPrivileged(new KeyTabPropertyAction2());
            if (tabPath == null) {
                tabPath = (String)AccessController.doPrivileged(new KeyTabPropertyAction3());
            }

            if (tabPath != null) {
                // For example, with a directory D the result is D, the platform separator, then
                // the fixed file name.
                tabPath = tabPath + File.separator + decode("");
            } else {
                tabPath = File.separator + decode("");
            }
        } else {
            tabPath = stripPrefix(tabPath);
        }

        return tabPath;
    }

    // Strips a recognized type prefix from a keytab name.
    private static String stripPrefix(String name) {
        // Prefixes are tested in the order 5, 9 and 7 characters, ignoring case; only the first
        // that matches is removed, and a name that matches none is returned unchanged.
        if (name == null) {
            return null;
        } else if (name.length() >= 5 && name.substring(0, 5).equalsIgnoreCase(decode(""))) {
            name = name.substring(5);
        } else if (name.length() >= 9 && name.substring(0, 9).equalsIgnoreCase(decode(""))) {
            name = name.substring(9);
        } else if (name.length() >= 7 && name.substring(0, 7).equalsIgnoreCase(decode(""))) {
            name = name.substring(7);
        }

        return name;
    }

    private synchronized void loadFile(String filename) throws IOException, RealmException {
        KeyTabInputStream kis = new KeyTabInputStream(new FileInputStream(filename));
        // Set only after the stream opens, so a missing file leaves the previous tabPath in place;
        // the finally block closes the stream even when parsing fails.
        tabPath = filename;
        try {
            this.loadEntries(kis);
        } finally {
            kis.close();
        }
    }

    private void loadEntries(KeyTabInputStream kis) throws IOException, RealmException {
        // The list is replaced rather than appended to, so loading never mixes entries from two
        // files.
        this.entries = new Vector();
        this.version = kis.readVersion();

        while(kis.available() > 0) {
            int entryLength = kis.readEntryLength();
            if (Krb5Debug.on(Krb5Debug.KTAB)) {
                new Krb5Debug(decode("") + Thread.currentThread().getName() + decode(""))
                        .out(Krb5Debug.KTAB, decode("") + entryLength);
            }

            // readEntry returns null for zero-length and negative-length records, so those records
            // add nothing to the list.
            KeyTabEntry entry = kis.readEntry(entryLength, this.version);
            if (entry != null) {
                this.entries.addElement(entry);
            }
        }

    }

    public KeyTabEntry getEntry(PrincipalName service) {
        if (this.entries == null || this.entries.isEmpty()) {
            return null;
        } else {
            int index = this.entries.size() - 1;
            if (service == null) {
                // With no service given, the last entry in the list is returned.
                return (KeyTabEntry)this.entries.elementAt(index);
            } else {
                for(KeyTabEntry entry = null; index >= 0; --index) {
                    entry = (KeyTabEntry)this.entries.elementAt(index);
                    // Scanning from the end makes a later entry for the same principal shadow an
                    // earlier one.
                    if (entry.service.match(service)) {
                        return entry;
                    }
                }

                return null;
            }
        }
    }

    public EncryptionKey getKey(PrincipalName service, int keyType) {
        if (this.entries == null) {
            return null;
        } else if (service == null) {
            // A null service is rejected only once entries exist; with a null list the method
            // returns null first.
            throw new IllegalArgumentException(decode(""));
        } else {
            for(int index = this.entries.size() - 1; index >= 0; --index) {
                KeyTabEntry entry = (KeyTabEntry)this.entries.elementAt(index);
                // Both the principal and the key type must match, so a principal with keys of
                // several types yields only the requested one.
                if (entry.service.match(service) && entry.getKeyType() == keyType) {
                    return entry.getKey();
                }
            }

            return null;
        }
    }

    public EncryptionKey[] getAllKeys(PrincipalName service) {
        if (this.entries == null) {
            return null;
        } else if (service == null) {
            throw new IllegalArgumentException(decode(""));
        } else {
            Vector keys = new Vector();
            KeyTabEntry entry = null;
            EncryptionKey key = null;

            for(int index = this.entries.size() - 1; index >= 0; --index) {
                entry = (KeyTabEntry)this.entries.elementAt(index);
                if (entry.service.match(service)) {
                    key = entry.getKey();
                    if (key != null) {
                        keys.add(key);
                    }
                }
            }

            if (keys.size() == 0) {
                return null;
            } else {
                // Keys come out newest first; an empty result is reported as null, not as an empty
                // array.
                return (EncryptionKey[])keys.toArray(new EncryptionKey[0]);
            }
        }
    }

    public EncryptionKey readServiceKey(PrincipalName service) {
        KeyTabEntry entry = this.getEntry(service);
        return entry != null ? entry.getKey() : null;
    }

    public boolean findServiceEntry(PrincipalName service) {
        if (this.entries != null) {
            // Unlike the lookups above, this scan runs from the front, which is enough because it
            // only reports whether any match exists.
            for(int index = 0; index < this.entries.size(); ++index) {
                KeyTabEntry entry = (KeyTabEntry)this.entries.elementAt(index);
                if (entry.service.match(service)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String tabName() {
        return tabPath;
    }

    public void addEntry(PrincipalName service, String password) throws KrbCryptoException {
        // The key is derived from the password and the principal's salt, so the same password
        // under another principal gives different key bytes.
        EncryptionKey key = new EncryptionKey(password, service.getSalt());
        int keyType = key.getKeyType();
        byte[] keyBytes = key.getBytes();
        int index = this.indexOfEntry(service);
        int keyVersion;
        if (index != -1) {
            // Only the first matching entry is replaced; for example, an entry with key version 3
            // is removed and a new entry with version 4 is appended at the end of the list.
            KeyTabEntry oldEntry = (KeyTabEntry)this.entries.elementAt(index);
            keyVersion = oldEntry.keyVersion;
            this.entries.removeElementAt(index);
            ++keyVersion;
        } else {
            // A principal with no existing entry starts at key version 1.
            keyVersion = 1;
        }

        KeyTabEntry newEntry = new KeyTabEntry(service, service.getRealm(), new KerberosTime(System.currentTimeMillis()), keyVersion, keyType, keyBytes);
        if (this.entries == null) {
            this.entries = new Vector();
        }

        this.entries.addElement(newEntry);
    }

    int indexOfEntry(PrincipalName service) {
        int notFound = -1;
        if (this.entries != null) {
            for(int index = 0; index < this.entries.size(); ++index) {
                KeyTabEntry entry = (KeyTabEntry)this.entries.elementAt(index);
                // The match runs from the given principal to the stored one, the reverse of the
                // lookups above.
                if (service.match(entry.getService())) {
                    return index;
                }
            }
        }

        return notFound;
    }

    public KeyTabEntry[] getEntries() {
        if (this.entries != null) {
            // The array is a new snapshot of the list, but it holds the same entry objects, so
            // changing an entry through it changes the table.
            KeyTabEntry[] result = new KeyTabEntry[this.entries.size()];

            for(int index = 0; index < result.length; ++index) {
                result[index] = (KeyTabEntry)this.entries.elementAt(index);
            }

            return result;
        } else {
            return null;
        }
    }

    public static synchronized KeyTab create() throws IOException, RealmException {
        return create(getDefaultKeyTab());
    }

    public static synchronized KeyTab create(String path) throws IOException, RealmException {
        // The new table is empty and replaces the shared instance; a null path is resolved through
        // getDefaultKeyTab by the constructor.
        instance = new KeyTab(path, false);
        return instance;
    }

    public synchronized void save() throws IOException {
        // The whole file at tabPath is rewritten with the header and then every entry in list
        // order, with this.version passed to the stream; the finally block closes the stream even
        // if a write fails.
        KeyTabOutputStream kos = new KeyTabOutputStream(new FileOutputStream(tabPath), this.version);
        try {
            kos.writeHeader();

            for(int i = 0; i < this.entries.size(); ++i) {
                KeyTabEntry entry = (KeyTabEntry)this.entries.elementAt(i);
                kos.writeEntry(entry);
            }
        } finally {
            kos.close();
        }
    }

    public void deleteEntry(PrincipalName service) {
        int index = this.indexOfEntry(service);
        if (index != -1) {
            // Removes only the first match; further entries for the same principal stay.
            this.entries.removeElementAt(index);
        }

    }

    public synchronized void createVersion(File file) throws IOException {
        KeyTabOutputStream kos = new KeyTabOutputStream(new FileOutputStream(file));
        try {
            // Only the version number goes into the given file, independent of tabPath and of the
            // entries held in memory.
            kos.writeVersion(1282);
        } finally {
            kos.close();
        }
    }

    public void addEntry(KeyTabEntry entry) {
        if (entry == null) {
            throw new IllegalArgumentException(decode(""));
        } else {
            if (this.entries == null) {
                this.entries = new Vector();
            }

            // No duplicate check is made; because lookups scan backward, this entry takes
            // precedence over earlier ones for the same principal.
            this.entries.addElement(entry);
        }
    }

    // Deobfuscates an embedded string.
    private static String decode(String ss) {
        // Same position-keyed XOR as elsewhere, with five values cycling by index modulo 5.
        char[] cc = ss.toCharArray();
        final int ccLen = cc.length;
        for (int jj=0, kk=0; kk < ccLen; kk++) {
            switch (kk % 5) {
                case 0: jj = 30; break;
                case 1: jj = 2; break;
                case 2: jj = 109; break;
                case 3: jj = 50; break;
                default: jj = 43; break;
            }
            cc[kk] ^= jj;
        }
        return new String(cc);
    }
}
