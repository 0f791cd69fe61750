/*
 * Exercises the keytab code through two entry points: KeyTab, opened by path with create or
 * getInstance, and KeyTab2, which reads and writes streams. The writeKeyTab helper also builds
 * fixtures for other tests. Each test builds a table, reloads it from disk or from bytes, and
 * compares principal, key version, key type, key bytes and timestamp. Other tests splice raw file
 * bytes into a second entry layout, or feed missing and truncated files that must be rejected.
 */
package com.ibm.security.krb5.internal.ktab;

import static org.junit.Assert.*;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyTabTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String HOST = "host/a.example.com@EXAMPLE.COM";

    /** Writes a keytab at path holding a key of each principal from its password. */
    public static KeyTab writeKeyTab(String path, String[] principals, String password) throws Exception {
        KeyTab table = KeyTab.create(path);
        for (int i = 0; i < principals.length; i++) {
            table.addEntry(new PrincipalName(principals[i]), password);
        }
        table.save();
        return table;
    }

    @Test
    public void createAddDeleteSaveAndLoad() throws Exception {
        String a = new File(tmp.getRoot(), "a.keytab").getPath();
        PrincipalName host = new PrincipalName(HOST);
        PrincipalName http = new PrincipalName("HTTP/b.example.com@EXAMPLE.COM");
        KeyTab table = KeyTab.create(a);
        table.addEntry(host, "first");
        table.addEntry(http, "second");
        table.addEntry(host, "third"); // replaces the first key, with the next version
        table.deleteEntry(http);
        // Saved after the delete, so the file holds only host's second key.
        table.save();
        // another keytab opened since must not stand in for the first one
        writeKeyTab(new File(tmp.getRoot(), "b.keytab").getPath(), new String[] {"other@EXAMPLE.COM"}, "x");

        KeyTab loaded = KeyTab.getInstance(a);
        KeyTabEntry[] entries = loaded.getEntries();
        assertEquals(1, entries.length);
        assertEquals(host, entries[0].getService());
        // Two addEntry calls for host give version 2; the first key is gone, not kept beside it.
        assertEquals(2, entries[0].getKeyVersion());
        assertEquals(3, entries[0].getKeyType());
        // The expected bytes are the third password's key salted with the principal's salt.
        byte[] expected = new EncryptionKey("third", host.getSalt()).getBytes();
        assertArrayEquals(expected, loaded.getKey(host, 3).getBytes());
        assertEquals(new Integer(2), loaded.getKey(host, 3).getKeyVersionNumber());
        // Host has no key of type 1, so the lookup gives null rather than its type 3 key.
        assertNull(loaded.getKey(host, 1));
        assertTrue(loaded.findServiceEntry(host));
        assertFalse(loaded.findServiceEntry(http));
        // Compared in whole seconds, because the loaded timestamp has only second precision while
        // the in-memory one may carry milliseconds.
        assertEquals(entries[0].getTimeStamp().getTime() / 1000,
                     table.getEntries()[0].getTimeStamp().getTime() / 1000);
    }

    @Test
    public void keyTab2ReadsAndWritesTheSameFormat() throws Exception {
        String a = new File(tmp.getRoot(), "a.keytab").getPath();
        writeKeyTab(a, new String[] {HOST}, "secret");
        PrincipalName host = new PrincipalName(HOST);
        // KeyTab2 reads the same file layout that KeyTab wrote.
        KeyTab2 fromFile = new KeyTab2(new FileInputStream(a));
        byte[] key = fromFile.getKey(host).getBytes();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KeyTab2 written = new KeyTab2(out);
        assertNull(written.getKey(null));   // the last key of an empty table
        written.addKeyFromPassword(new PrincipalName("HTTP/b.example.com@EXAMPLE.COM"), "other");
        written.addKeyFromPassword(host, "secret");
        // save writes into the ByteArrayOutputStream passed to the constructor, and its bytes are
        // then parsed back.
        written.save();
        KeyTab2 read = new KeyTab2(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, read.getEntries().length);
        // des-cbc-crc and des-cbc-md5 share the string-to-key of RFC 3961
        assertArrayEquals(key, read.findKey(host, 1).getBytes());
        read.removeEntry(host);
        assertFalse(read.hasEntry(host));
        // After removal the lookup returns null instead of throwing.
        assertNull(read.findKey(host, 1));
    }

    @Test
    public void entriesEndingInA32BitKeyVersionLoad() throws Exception {
        // MIT krb5 ends each entry with the key version again, in 32 bits
        File f = new File(tmp.getRoot(), "a.keytab");
        writeKeyTab(f.getPath(), new String[] {HOST}, "secret");
        ByteBuffer good = ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
        // The layout is a 2-byte version, then a 4-byte entry length at offset 2, then the entry
        // from offset 6.
        int length = good.getInt(2);
        byte[] entry = Arrays.copyOfRange(good.array(), 6, 6 + length);
        // The size is the version, two length fields, two copies of the entry and the 4-byte
        // trailer on the first.
        ByteBuffer mit = ByteBuffer.allocate(2 + 2 * (4 + length) + 4);
        // The first entry's length counts the appended 32-bit version 1. The reader must skip by
        // that length, or the second entry would start 4 bytes early and parse wrongly.
        mit.putShort((short)0x0502).putInt(length + 4).put(entry).putInt(1).putInt(length).put(entry);
        File g = new File(tmp.getRoot(), "mit.keytab");
        Files.write(g.toPath(), mit.array());
        KeyTabEntry[] entries = KeyTab.getInstance(g.getPath()).getEntries();
        assertEquals(2, entries.length);
        // Equal keys show that the trailer did not shift the second entry.
        assertArrayEquals(entries[0].getKey().getBytes(), entries[1].getKey().getBytes());
        assertEquals(new PrincipalName(HOST), entries[1].getService());
    }

    @Test
    public void missingAndCorruptFilesAreNotLoaded() throws Exception {
        File f = new File(tmp.getRoot(), "a.keytab");
        // A missing file gives null from getInstance, not an exception.
        assertNull(KeyTab.getInstance(f.getPath()));
        writeKeyTab(f.getPath(), new String[] {HOST}, "secret");
        byte[] good = Files.readAllBytes(f.toPath());
        // 20 bytes cuts the single entry short.
        byte[] truncated = Arrays.copyOf(good, 20);
        File g = new File(tmp.getRoot(), "b.keytab");
        Files.write(g.toPath(), truncated);
        // For the same truncated bytes, KeyTab.getInstance returns null, while the KeyTab2
        // constructor below throws IOException.
        assertNull(KeyTab.getInstance(g.getPath()));
        try {
            new KeyTab2(new ByteArrayInputStream(truncated));
            fail();
        } catch (IOException expected) {
        }
    }
}
