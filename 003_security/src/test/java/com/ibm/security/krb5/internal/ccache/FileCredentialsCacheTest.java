/*
 * Checks that credentials written to a file cache can be read back field for field and looked up
 * by server. credential() builds a fully populated Credential, writeCache() stores an array of
 * them through openFile, addCredential and save, and each test reopens the file with
 * FileCredentialsCache.open and compares the results through assertCredential. Other tests write
 * files directly with CacheOutputStream for each version from 1281 to 1284, check the default
 * cache path built from user.home and user.name, and show that missing, wrongly versioned or
 * truncated files open as null. All files are created under a TemporaryFolder rule, which JUnit
 * makes fresh for each test.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.Assert.*;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.MessagesTest;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCredentialsCacheTest {
    /**
     * JUnit gives each test a new root directory under this rule and deletes it afterwards, so
     * files named "cc" in different tests do not meet.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A credential of alice@EXAMPLE.COM for a server, as a KDC reply gives it. */
    public static Credential credential(String server, long endMillis) throws Exception {
        // Every field that assertCredential compares is set here, so a field the cache format
        // drops or misreads shows as a mismatch; only the server name and end time vary between
        // calls.
        Credential c = new Credential();
        c.cname = new PrincipalName("alice@EXAMPLE.COM");
        c.realm = c.cname.getRealm();
        c.serverName = new PrincipalName(server);
        c.key = new EncryptionKey(3, new byte[] {1, 2, 4, 7, 8, 11, 13, 14});
        c.authtime = new KerberosTime(1700000000000L);
        c.endTime = new KerberosTime(endMillis);
        // renewTill is one hour (3600000 ms) past the end time, e.g. an end of 1700036000000 gives
        // 1700039600000.
        c.renewTill = new KerberosTime(endMillis + 3600000L);
        boolean[] flags = new boolean[32];
        flags[1] = flags[8] = flags[9] = true; // forwardable, renewable, initial
        c.flags = new TicketFlags(flags);
        c.caddr = new HostAddresses(new HostAddress[] {new HostAddress(2, new byte[] {127, 0, 0, 1})});
        c.authDataTypes = new int[] {1, 128};
        c.authData = new byte[][] {{48, 0}, {5, 6, 7}};
        // The ticket is built for the same realm and the server's name strings joined by "/", so
        // the encoded ticket names the same server as serverName.
        c.ticket = new Ticket(MessagesTest.kerbyTicket("EXAMPLE.COM", String.join("/", c.serverName.getNameStrings())));
        return c;
    }

    /** Writes a cache file as the program does: open the file, add, save. */
    public static void writeCache(File f, Credential[] creds) throws Exception {
        // The cache principal is taken from the first credential, so creds must not be empty; an
        // empty array throws ArrayIndexOutOfBoundsException here.
        FileCredentialsCache cache = FileCredentialsCache.openFile(creds[0].cname, f.getPath());
        for (int i = 0; i < creds.length; i++) {
            cache.addCredential(creds[i]);
        }
        // save() is called once, after all credentials are added; the reads in the tests depend on
        // it.
        cache.save();
    }

    /**
     * Fields are compared one by one: times as millisecond values, the key by etype and bytes, and
     * the ticket by its ASN.1 encoding.
     */
    static void assertCredential(Credential expected, Credential actual) throws Exception {
        assertEquals(expected.cname, actual.cname);
        assertEquals(expected.serverName, actual.serverName);
        assertEquals(expected.key.getEType(), actual.key.getEType());
        assertArrayEquals(expected.key.getBytes(), actual.key.getBytes());
        assertEquals(expected.authtime.getTime(), actual.authtime.getTime());
        // credential() sets no start time, so the read credential's start time must equal the
        // authtime that was written.
        assertEquals(expected.authtime.getTime(), actual.getStartTime().getTime());
        assertEquals(expected.endTime.getTime(), actual.endTime.getTime());
        assertEquals(expected.renewTill.getTime(), actual.renewTill.getTime());
        assertArrayEquals(expected.flags.toBooleanArray(), actual.flags.toBooleanArray());
        assertArrayEquals(expected.caddr.getInetAddresses(), actual.getAddresses().getInetAddresses());
        assertArrayEquals(expected.authDataTypes, actual.authDataTypes);
        assertArrayEquals(expected.authData, actual.authData);
        assertArrayEquals(expected.ticket.asn1Encode(), actual.ticket.asn1Encode());
    }

    @Test
    public void writeThenReadAndLookUp() throws Exception {
        File f = new File(tmp.getRoot(), "cc");
        Credential tgt = credential("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 1700036000000L);
        Credential newerTgt = credential("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 1700072000000L);
        Credential service = credential("host/h.example.com@EXAMPLE.COM", 1700036000000L);
        // tgt and newerTgt share a server name, and newerTgt is added last with a later end time,
        // 1700072000000 against 1700036000000.
        writeCache(f, new Credential[] {tgt, service, newerTgt});

        // A null principal opens the file whatever principal it holds; the call with bob below
        // shows that a different non-null principal gives null.
        FileCredentialsCache cache = FileCredentialsCache.open(null, f.getPath());
        // A file from writeCache is read as version 1283, which, as readsEveryFileVersion shows,
        // carries no header.
        assertEquals(1283, cache.version);
        assertEquals(new PrincipalName("alice@EXAMPLE.COM"), cache.getPrincipal());
        Credential[] creds = cache.getCredentials();
        // The written order tgt, service, newerTgt reads back as service, newerTgt: the
        // replacement sits at the end, not in the older TGT's slot.
        assertEquals(2, creds.length); // the newer TGT replaced the older one
        assertCredential(service, creds[0]);
        assertCredential(newerTgt, creds[1]);
        assertCredential(service, cache.findCredential(new PrincipalName("host/h.example.com@EXAMPLE.COM"),
                                                 new Realm("EXAMPLE.COM")));
        // An unknown server gives null rather than an exception.
        assertNull(cache.findCredential(new PrincipalName("host/x.example.com@EXAMPLE.COM"),
                                        new Realm("EXAMPLE.COM")));
        // a cache of another principal is not opened for this one
        assertNull(FileCredentialsCache.open(new PrincipalName("bob@EXAMPLE.COM"), f.getPath()));
        // each cache saves to its own file, whichever was opened last
        File g = new File(tmp.getRoot(), "cc2");
        // Writing g opens a second cache; saving the first cache afterwards still rewrites f, so f
        // keeps two credentials and g keeps one.
        writeCache(g, new Credential[] {service});
        cache.save();
        assertEquals(1, FileCredentialsCache.open(null, g.getPath()).getCredentials().length);
        assertEquals(2, FileCredentialsCache.open(null, f.getPath()).getCredentials().length);
    }

    @Test
    public void readsEveryFileVersion() throws Exception {
        Credential c = credential("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 1700036000000L);
        // Each version gets its own file, written with CacheOutputStream and not through
        // FileCredentialsCache, so the reader is checked against each format on its own.
        for (int version = 1281; version <= 1284; version++) {
            File f = new File(tmp.getRoot(), "cc" + version);
            CacheOutputStream out = new CacheOutputStream(new FileOutputStream(f), version);
            out.writeHeader(c.cname);
            out.writeCredential(c);
            // The stream is closed before the file is opened for reading.
            out.close();
            FileCredentialsCache cache = FileCredentialsCache.open(null, f.getPath());
            assertEquals(version, cache.version);
            // Only version 1284 leaves a non-null header.
            assertEquals(version == 1284, cache.header != null);
            assertCredential(c, cache.getCredentials()[0]);
        }
    }

    @Test
    public void defaultCacheIsTheUserNameInTheHomeDirectory() throws Exception {
        // Assume skips the test, rather than failing it, when KRB5CCNAME is set in the
        // environment.
        Assume.assumeTrue(System.getenv("KRB5CCNAME") == null);
        String home = System.getProperty("user.home");
        String user = System.getProperty("user.name");
        try {
            // System properties are shared by the whole JVM, so the finally block puts the old
            // values back for later tests.
            System.setProperty("user.home", tmp.getRoot().getPath());
            System.setProperty("user.name", "alice");
            File f = new File(tmp.getRoot(), "alice");
            // The default path is user.home joined with user.name, here <tmp root>/alice.
            assertEquals(f.getPath(), FileCredentialsCache.getDefaultPath());
            // While no file exists at the default path, getInstance gives null.
            assertNull(CredentialsCacheBase.getInstance());
            writeCache(f, new Credential[] {credential("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 1700036000000L)});
            CredentialsCacheBase cache = CredentialsCacheBase.getInstance();
            assertEquals(f.getPath(), CredentialsCacheBase.cacheName());
            assertEquals("alice@EXAMPLE.COM", cache.getPrimaryPrincipal().toString());
            assertEquals(1, cache.getCredsList().length);
        } finally {
            System.setProperty("user.home", home);
            System.setProperty("user.name", user);
        }
    }

    @Test
    public void missingAndCorruptFilesAreNotOpened() throws Exception {
        File f = new File(tmp.getRoot(), "cc");
        // A file that does not exist gives null, not an exception.
        assertNull(FileCredentialsCache.open(null, f.getPath()));
        writeCache(f, new Credential[] {credential("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 1700036000000L)});
        byte[] good = Files.readAllBytes(f.toPath());

        byte[] badVersion = good.clone();
        // Overwriting byte 1 with 9 gives a version that open does not accept, so it returns null.
        badVersion[1] = 9;
        Files.write(f.toPath(), badVersion);
        assertNull(FileCredentialsCache.open(null, f.getPath()));

        // Cutting off the last 10 bytes leaves the credential incomplete: open on the file gives
        // null, while StreamCredentialsCache reading the same bytes from a stream throws
        // IOException.
        byte[] truncated = Arrays.copyOf(good, good.length - 10);
        Files.write(f.toPath(), truncated);
        assertNull(FileCredentialsCache.open(null, f.getPath()));
        try {
            new StreamCredentialsCache(null, new ByteArrayInputStream(truncated));
            fail();
        } catch (IOException expected) {
        }
    }
}
