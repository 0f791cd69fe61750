package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.DesKeyParity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class encapsulates the concept of a KeyTab. A KeyTab
 * encapsulates the names and associated keys for a client principal.
 *
 * Timestamps are stored in Unix format, i.e., seconds since 1/1/1970.
 */


public class KeyTab2 {

    private Vector entries;

    private KeyTabInputStream reader = null;
    private KeyTabOutputStream writer = null;
    private int version = 1282;


    /**
     * Reads the key table from the given input stream.
     *
     * @param in the input stream of the key table.
     *
     * @exception IOException if an I/O error occurs.
     */
    public KeyTab2(InputStream in) throws IOException,KrbException {
        this.entries = new Vector();
        if (in == null) throw new IllegalArgumentException(decodeText(""));
        reader = new KeyTabInputStream(in);
        loadEntries(reader);
    }

    /**
     * Constructs an instance of the KeyTab class that reads from the
     * given input stream and can be saved to the given output stream.
     *
     * @param in the input stream of the key table.
     * @param out the output stream to save the key table to.
     *
     * @exception IOException if an I/O error occurs.
     */
    public KeyTab2(InputStream in, OutputStream out) throws IOException, KrbException {
        this(in);
        if (out == null) throw new IllegalArgumentException(decodeText(""));
        writer = new KeyTabOutputStream(out, version);
    }

    /**
     * Constructs an instance of the KeyTab class that can be saved
     * to the given output stream.
     *
     * @param out the output stream to save the key table to.
     *
     * @exception IOException if an I/O error occurs.
     */
    public KeyTab2(OutputStream out) throws IOException, KrbException {
        this.entries = new Vector();
        if (out == null) throw new IllegalArgumentException(decodeText(""));
        writer = new KeyTabOutputStream(out);
    }

    // Read the entries as well as the file format version.
    private void loadEntries(KeyTabInputStream reader)
    throws IOException, RealmException{

        // read the file format version number
        version = reader.readVersion();
        while (reader.available() > 0) {
            int len = reader.readEntryLength();
            if (Krb5Debug.on(Krb5Debug.KTAB)) {
                Krb5Debug dbg = new Krb5Debug(decodeText("")
                + Thread.currentThread().getName()
                + decodeText(""));
                dbg.out(Krb5Debug.KTAB, decodeText("") + len);
            }

            KeyTabEntry entry = reader.readEntry(len, version);

            if (entry != null) entries.addElement(entry);
        }
    }

    /**
     * Finds the given entry in the key table.
     *
     * @param name The principal name for which to find the matching entry.
     *
     * If the given principal name is null, the <b> last </b> entry
     * is returned. This enables the use of last key rollover scheme.
     *
     * @return A KeyTabEntry object that matches the given name.
     * Returns null if none matches.
     */
    public KeyTabEntry findEntry(PrincipalName name) {

        if (this.entries == null || this.entries.isEmpty()) {
            return null;
        }

        // The last entry of the vector
        int last_entry = this.entries.size() - 1;

        if (name == null) {
            return (KeyTabEntry)this.entries.elementAt(last_entry);
        }

        KeyTabEntry result = null;
        for(int i = last_entry; i >=0 ; i--) {
            KeyTabEntry entry = (KeyTabEntry)this.entries.elementAt(i);
            if (entry.service.match(name)) {
                result = entry;
                break;
            }
        }

        return result;
    }

    /**
     * Finds the proper key for the given principal that is of the
     * the given key type. If no matching principal name
     * is found, null is returned. If the principal name is found, but
     * none of its keys matches the given key type, null is returned.
     *
     * @param keyType an int indicating the principal key type
     * @param name the principal name for which its key is to be retrieved
     *
     * @return an <code>EncryptionKey</code>
     *
     * @exception IllegalArgumentException if the given principal name
     * is null.
     */
    public EncryptionKey findKey(PrincipalName name,
                                 int keyType) {

        if (this.entries == null)
            return null;

        if (name == null)
            throw new IllegalArgumentException(decodeText(""));

        for(int i = entries.size() - 1; i >= 0; i--) {
            KeyTabEntry entry = (KeyTabEntry)this.entries.elementAt(i);
            if ((entry.service.match(name)) &&
                (entry.getKeyType() == keyType)) {
                // This entry positively matches
                // the name and key type.
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Gets all the possible keys for the specified principal.
     * @return an array of possible keys.
     */
    public EncryptionKey[] getKeys(PrincipalName name) {
        if (this.entries == null)
            return null;

        if (name == null)
            throw new IllegalArgumentException(decodeText(""));

        Vector list = new Vector();
        EncryptionKey result[] = null;
        EncryptionKey key = null;
        for(int i = entries.size() - 1; i >=0 ; i--) {
            KeyTabEntry entry = (KeyTabEntry)this.entries.elementAt(i);
            // adding to the list only when name and key are non-null
            if ((entry.service.match(name)) &&
                (key = entry.getKey()) != null) {
                list.add(key);
            }
        }

        if (list.size() != 0) {
            result = (EncryptionKey[])list.toArray(new EncryptionKey[0]);
        }
        return result;
    }

    /**
     * Finds the most recent key for the given service.
     *
     * @param name The name of the service whose key is to be found.
     *
     * @return the most recent (last) key for the given service.
     * If no matching key can be found, null is returned.
     */
    public EncryptionKey getKey(PrincipalName name) {
        KeyTabEntry entry = findEntry(name);
        EncryptionKey result = null;
        if (entry != null)
            result = entry.getKey();
        return result;
    }

    /**
     * Checks if the key table has an entry for the specified service.
     * @param name The service name to check for.
     * @return true if entry is found; false, otherwise.
     */
    public boolean hasEntry(PrincipalName name) {
        if (name == null) {
            throw new IllegalArgumentException(decodeText(""));
        }

        if (this.entries != null) {
            for (int i = 0; i < this.entries.size(); i++) {
                KeyTabEntry entry = (KeyTabEntry)this.entries.elementAt(i);
                if (entry.service.match(name)) return true;
            }
        }
        return false;
    }

    /**
     * Adds a new entry to the key table. If the entry previously exists,
     * the new entry will replace the current record.
     * @param name  the service name
     * @param password the password to generate keys from
     * @throws KrbCryptoException
     */
    public void addKeyFromPassword(PrincipalName name, String password)
    throws KrbCryptoException {

        // Obtain the salt.
        String salt = name.getSalt();

        // Generate values to create KeyTabEntry
        int type = 1; // DES cbc CRC
        byte[] key = DesKeyParity.stringToKey(password + salt);

        int index = indexOf(name);
        int kvno = 1;
        if (index != -1) {
            // key already exists.
            KeyTabEntry entryOld = (KeyTabEntry)this.entries.elementAt(index);
            kvno = entryOld.keyVersion;
            this.entries.removeElementAt(index);
            ++kvno;
        }

        // now create the KeyTabEntry
        KeyTabEntry entry = new KeyTabEntry(name, name.getRealm(),
                new KerberosTime(System.currentTimeMillis()),
                kvno, type, key);

        // now add this entry.
        this.entries.addElement(entry);
    }

    int indexOf(PrincipalName name) {
        if (name == null) {
            throw new IllegalArgumentException(decodeText(""));
        }

        if (this.entries != null) {
            for (int i = 0; i < this.entries.size(); i++) {
                if (name.match(((KeyTabEntry)this.entries.elementAt(i))
                                .getService())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns an array of entries for that key table. If the key
     * tab has no entries, a null is returned.
     * @return an array of entries for that key tab.
     */
    public KeyTabEntry[] getEntries() {
        KeyTabEntry[] result = null;
        if (this.entries != null) {
            result = new KeyTabEntry[this.entries.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (KeyTabEntry)this.entries.elementAt(i);
            }
        }
        return result;
    }

    /**
     * Saves changes in the current key table back to the key table file.
     * The file format version is in its original format if the file has been
     * previously read as a key table file. Otherwise, the file format version
     * is the default version.
     * @exception IOException if an I/O error occurs.
     */
    public synchronized void save() throws IOException {
        if (writer == null) {
            throw new IOException(decodeText(""));
        }

        // Write the version number.
        writer.writeHeader();

        // Write the entries.
        for (int i = 0; i < entries.size(); i++) {
            writer.writeEntry((KeyTabEntry)entries.elementAt(i));
        }
    }

    /**
     * Removes an entry for this key table. The entry to be removed is
     * specified by the given service name.
     * @param name the service name
     *
     */
    public void removeEntry(PrincipalName name) {

        int i = indexOf(name);
        if (i != -1) {
            entries.removeElementAt(i);
        }
    }

    // Reverses the XOR masking applied to string constants.
    private static String decodeText(String toDecode) {
        char[] chars = toDecode.toCharArray();
        int length = chars.length;
        int i = 0;
        int pending;
        if (length == 1) {
            pending = 0;
        } else {
            pending = 1;
        }
        while (true) {
            if (pending != 0) {
                if (i >= length) {
                    return new String(chars);
                }
                pending = 0;
                continue;
            }
            char[] cs = chars;
            int index = i;
            while (true) {
                char ch = cs[index];
                int mask;
                switch (i%5) {
                    case 4: mask = 90; break;
                    case 2: mask = 80; break;
                    case 0: mask = 62; break;
                    case 3: mask = 63; break;
                    default: mask = 14; break;
                }
                cs[index] = (char)(ch ^ mask);
                i++;
                if (length != 0) {
                    pending = 1;
                    break;
                }
                cs = chars;
                index = length;
            }
        }
    }
}
