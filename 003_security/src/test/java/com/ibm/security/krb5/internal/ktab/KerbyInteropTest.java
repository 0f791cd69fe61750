/*
 * Checks that keytab and credential cache files pass between this Kerberos code and Apache Kerby
 * in both directions. Each test writes one file into the per-test temporary folder with one side,
 * loads it with the other, and compares fields one by one: principal, key version, key type, key
 * bytes, timestamps and end time. Files written here come from the writeKeyTab and writeCache
 * helpers of KeyTabTest and FileCredentialsCacheTest, so the expected values depend on their fixed
 * inputs.
 */
package com.ibm.security.krb5.internal.ktab;

import static org.junit.Assert.*;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCacheTest;

import java.io.File;

import org.apache.kerby.kerberos.kerb.ccache.CredentialCache;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The keytab and cache files written here read in Apache Kerby, and Kerby's keytabs here. */
public class KerbyInteropTest {
    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards, so the fixed
     * file names cannot collide between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Serves both as the principal and as the salt source in Kerby's string2Key, so both sides
     * must derive the same key from it.
     */
    static final String HOST = "host/a.example.com@EXAMPLE.COM";

    @Test
    public void keyTabWrittenHereLoadsInKerby() throws Exception {
        File f = new File(tmp.getRoot(), "a.keytab");
        KeyTabTest.writeKeyTab(f.getPath(), new String[] {HOST}, "secret");
        Keytab kerby = Keytab.loadKeytab(f);
        org.apache.kerby.kerberos.kerb.type.base.PrincipalName name =
            new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(HOST);
        assertEquals(1, kerby.getPrincipals().size());
        assertEquals(name, kerby.getPrincipals().get(0));
        KeytabEntry entry = kerby.getKeytabEntries(name).get(0);
        // Version 1 is the first key writeKeyTab gives a principal.
        assertEquals(1, entry.getKvno());
        assertEquals(EncryptionType.DES_CBC_MD5, entry.getKey().getKeyType());
        // Kerby derives the key itself from the same principal and password, so a mismatch means
        // the salt or string-to-key differs from the writer here.
        assertArrayEquals(EncryptionHandler.string2Key(HOST, "secret", EncryptionType.DES_CBC_MD5).getKeyData(),
                          entry.getKey().getKeyData());
    }

    @Test
    public void keyTabWrittenByKerbyLoadsHere() throws Exception {
        File f = new File(tmp.getRoot(), "kerby.keytab");
        Keytab kerby = new Keytab();
        EncryptionKey key = EncryptionHandler.string2Key(HOST, "secret", EncryptionType.DES_CBC_CRC);
        kerby.addEntry(new KeytabEntry(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(HOST),
                                       new KerberosTime(1700000000000L), 5, key));
        kerby.store(f);

        KeyTab table = KeyTab.getInstance(f.getPath());
        KeyTabEntry[] entries = table.getEntries();
        assertEquals(1, entries.length);
        assertEquals(new PrincipalName(HOST), entries[0].getService());
        assertEquals(5, entries[0].getKeyVersion());
        assertEquals(1, entries[0].getKeyType());
        assertEquals(1700000000000L, entries[0].getTimeStamp().getTime());
        assertArrayEquals(key.getKeyData(), table.getKey(new PrincipalName(HOST), 1).getBytes());
    }

    @Test
    public void cacheWrittenHereLoadsInKerby() throws Exception {
        File f = new File(tmp.getRoot(), "cc");
        Credential c = FileCredentialsCacheTest.credential("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 1700036000000L);
        FileCredentialsCacheTest.writeCache(f, new Credential[] {c});
        CredentialCache kerby = new CredentialCache();
        kerby.load(f);
        // The client name comes from the cache helper, not from the credential's server argument.
        assertEquals("alice@EXAMPLE.COM", kerby.getPrimaryPrincipal().getName());
        org.apache.kerby.kerberos.kerb.ccache.Credential read = kerby.getCredentials().get(0);
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", read.getServerName().getName());
        assertEquals(1700036000000L, read.getEndTime().getTime());
        assertEquals(3, read.getEType());
        // setKrbCreds yields the ticket form of the credential, whose session key bytes must match
        // the key Kerby parsed.
        assertArrayEquals(c.setKrbCreds().getSessionKey().getBytes(), read.getKey().getKeyData());
    }
}
