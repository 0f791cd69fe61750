/*
 * Runs the Klist and Ktab command-line tools against cache and keytab fixtures and checks their
 * printed lines. Output is captured by swapping System.out around each call. Tests that change
 * user.home, user.name or System.in restore them in finally blocks, so later tests see the JVM's
 * own values. Where main cannot reach the fixture, the test sets the tool's fields (cache,
 * cacheName, keyTab, principal, password) directly and calls the listing or editing method itself.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.Assert.*;

import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCacheTest;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTab2;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;
import com.ibm.security.krb5.internal.ktab.KeyTabTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Klist and Ktab as their code lets them run: startsWith("") is always true,
 * so Klist takes no cache name (it lists the default cache) and Ktab's -a, -d
 * and -k take no argument; the default keytab starts at a blank system
 * property, so a keytab is handed to them by its path.
 */
public class KlistKtabTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String HOST = "host/a.example.com@EXAMPLE.COM";

    /**
     * Output goes to a buffer through an autoflushing stream, System.out is restored even if r
     * throws, and the text is split on any line break. String.split drops trailing empty strings,
     * so a final newline adds no element to the counts.
     */
    static String[] output(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString().split("\\R");
    }

    /**
     * Matches a substring on any line; an empty array gives false.
     */
    static boolean has(String[] lines, String s) {
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(s)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void klistListsTheDefaultCache() throws Exception {
        // The default cache is placed through user.home and user.name, so the test only runs when
        // KRB5CCNAME is unset.
        Assume.assumeTrue(System.getenv("KRB5CCNAME") == null);
        String home = System.getProperty("user.home");
        String user = System.getProperty("user.name");
        try {
            System.setProperty("user.home", tmp.getRoot().getPath());
            System.setProperty("user.name", "alice");
            // A file named after user.name inside the temporary user.home is the cache Klist is
            // expected to find without a name.
            File f = new File(tmp.getRoot(), "alice");
            Credential tgt = FileCredentialsCacheTest.credential("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 1700036000000L);
            Credential service = FileCredentialsCacheTest.credential("host/h.example.com@EXAMPLE.COM", 1700036000000L);
            FileCredentialsCacheTest.writeCache(f, new Credential[] {tgt, service});

            String[] plain = output(() -> Klist.main(new String[0]));
            assertEquals(3, plain.length); // the cache, then a line per credential
            assertTrue(has(plain, f.getPath()) && has(plain, "alice@EXAMPLE.COM"));
            assertTrue(has(plain, "krbtgt/EXAMPLE.COM@EXAMPLE.COM") && has(plain, "host/h.example.com@EXAMPLE.COM"));

            String[] full = output(() -> Klist.main(new String[] {"-e", "-f", "-a"}));
            // each credential adds its etype, its flags, its address count and its address
            assertEquals(11, full.length);
            assertTrue(has(full, tgt.getTicketFlags().toString()));
            assertTrue(has(full, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}).getHostName()));
        } finally {
            System.setProperty("user.home", home);
            System.setProperty("user.name", user);
        }
    }

    @Test
    public void klistListsAKeyTab() throws Exception {
        String path = new File(tmp.getRoot(), "k.keytab").getPath();
        KeyTabTest.writeKeyTab(path, new String[] {HOST}, "secret");
        // the default keytab cannot be named: an error line, no entries
        String[] none = output(() -> Klist.main(new String[] {"-k"}));
        assertFalse(has(none, HOST));

        Klist klist = new Klist();
        // parseArgs only sets the listing options; the keytab and its name are assigned afterwards
        // and listKeyTabEntries is called directly.
        klist.parseArgs(new String[] {"-k", "-e", "-K", "-t"});
        klist.cache = KeyTab.getInstance(path);
        klist.cacheName = path;
        String[] lines = output(klist::listKeyTabEntries);
        KeyTabEntry entry = ((KeyTab)klist.cache).getEntries()[0];
        assertEquals(5, lines.length); // the keytab, the entry, its etype, key and timestamp
        assertTrue(has(lines, path) && has(lines, HOST));
        // -K prints the key, matched here against the entry's own getKeyString.
        assertTrue(has(lines, entry.getKeyString()));
    }

    @Test
    public void ktabAddsListsAndDeletes() throws Exception {
        String path = new File(tmp.getRoot(), "k.keytab").getPath();
        KeyTabTest.writeKeyTab(path, new String[] {HOST}, "secret");
        Ktab ktab = new Ktab();
        ktab.keyTab = KeyTab.getInstance(path);
        ktab.principal = "HTTP/b.example.com@EXAMPLE.COM";
        ktab.password = "pw";
        // addKeyTabEntry takes the principal and password from the fields set above; its output is
        // discarded.
        output(ktab::addKeyTabEntry);
        String[] list = output(ktab::listEntries);
        // One line for the keytab path plus one per entry makes 3.
        assertEquals(3, list.length);
        assertTrue(has(list, path) && has(list, HOST) && has(list, "HTTP/b.example.com@EXAMPLE.COM"));

        InputStream in = System.in;
        // One empty line is supplied for whatever deleteKeyTabEntry reads from standard input, so
        // the call does not block.
        System.setIn(new ByteArrayInputStream("\n".getBytes()));
        try {
            ktab.principal = HOST;
            output(ktab::deleteKeyTabEntry);
        } finally {
            System.setIn(in);
        }
        // Reading the file again with KeyTab2 checks that the delete reached the disk, not just
        // the in-memory table.
        KeyTabEntry[] left = new KeyTab2(new FileInputStream(path)).getEntries();
        assertEquals(1, left.length);
        assertEquals("HTTP/b.example.com@EXAMPLE.COM", left[0].getService().toString());
    }
}
