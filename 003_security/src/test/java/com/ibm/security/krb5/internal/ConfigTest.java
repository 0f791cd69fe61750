/*
 * Tests Config against krb5.conf text written to a temporary folder. read writes the text, points
 * java.security.krb5.conf at it, clears the realm and KDC properties and refreshes Config, so what
 * a test checks comes from the file alone unless it sets those properties again. The instance
 * initializer saves all three properties when JUnit builds the test instance, and restore puts
 * them back and refreshes Config after the test, so the shared singleton is left as it was found.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Config reads a krb5.conf that the test writes.
 */
public class ConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The three system properties that the tests change; they are saved and restored as a group.
     */
    private static final String[] PROPERTIES = { "java.security.krb5.conf",
        "java.security.krb5.realm", "java.security.krb5.kdc" };

    private final String[] saved = new String[PROPERTIES.length];

    {
        // JUnit 4 builds a new instance for each test method, so this runs before each test
        // changes anything.
        for (int i = 0; i < PROPERTIES.length; i++) {
            saved[i] = System.getProperty(PROPERTIES[i]);
        }
    }

    @After
    public void restore() throws Exception {
        for (int i = 0; i < PROPERTIES.length; i++) {
            // A property that was unset before is cleared rather than set, because
            // System.setProperty throws NullPointerException on a null value.
            if (saved[i] == null) {
                System.clearProperty(PROPERTIES[i]);
            } else {
                System.setProperty(PROPERTIES[i], saved[i]);
            }
        }
        // Without this refresh the singleton would keep serving the test's file after the
        // properties are back.
        Config.refresh();
    }

    private Config read(String text) throws Exception {
        // TemporaryFolder.newFile fails if the file already exists, so read can be called only
        // once per test.
        File file = folder.newFile("krb5.conf");
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        System.setProperty("java.security.krb5.conf", file.getPath());
        // Clearing these lets the file alone decide the realm and KDCs; propertiesOverrideTheFile
        // sets them again after read.
        System.clearProperty("java.security.krb5.realm");
        System.clearProperty("java.security.krb5.kdc");
        Config.refresh();
        return Config.getInstance();
    }

    @Test
    public void realmKdcsAndEtypes() throws Exception {
        // The text mixes a comment line, a line with a blank key, two kdc entries for one realm
        // and a quoted value, so each of these is parsed in one pass.
        Config config = read("# test configuration\n"
            + "[libdefaults]\n"
            + "  default_realm = TEST.REALM\n"
            + "  default_tkt_enctypes = des-cbc-md5, aes128-cts 1 arcfour-hmac\n"
            + "  = des-cbc-crc\n"
            + "  clockskew = 120\n"
            + "  allow_weak_crypto = true\n"
            + "[realms]\n"
            + "  TEST.REALM = {\n"
            + "    kdc = 127.0.0.1:6088\n"
            + "    kdc = 127.0.0.1\n"
            + "    admin_server = 127.0.0.1:749\n"
            + "  }\n"
            + "  OTHER.REALM = {\n"
            + "    kdc = \"kdc.other\"\n"
            + "  }\n"
            + "[domain_realm]\n"
            + "  .test.realm = TEST.REALM\n");
        assertEquals("TEST.REALM", config.getDefaultRealm());
        // Repeated kdc entries are joined with single spaces in file order, and the quotes around
        // "kdc.other" are stripped.
        assertEquals("127.0.0.1:6088 127.0.0.1", config.getKDCList("TEST.REALM"));
        assertEquals("kdc.other", config.getKDCList("OTHER.REALM"));
        // A realm with no section gives null, not an empty string.
        assertNull(config.getKDCList("NO.REALM"));
        assertEquals("TEST.REALM", config.getDefault(".test.realm", "domain_realm"));

        // names and numbers; aes is not supported here and is left out
        assertArrayEquals(new int[] { 3, 1, 23 },
                          config.defaultEtype("default_tkt_enctypes"));
        // the given files ask for the blank key; unset gives null
        assertArrayEquals(new int[] { 1 }, config.defaultEtype(""));
        assertNull(config.defaultEtype("default_tgs_enctypes"));

        assertEquals(120, config.getDefaultIntValue("clockskew", "libdefaults"));
        // An absent key gives Integer.MIN_VALUE rather than an exception.
        assertEquals(Integer.MIN_VALUE, config.getDefaultIntValue("", ""));

        // The new realm shows through a fresh getInstance, so the change is made on the shared
        // instance; restore's refresh rereads the file afterwards.
        config.resetDefaultRealm("OTHER.REALM");
        assertEquals("OTHER.REALM", Config.getInstance().getDefaultRealm());
    }

    @Test
    public void propertiesOverrideTheFile() throws Exception {
        read("[libdefaults]\n default_realm = TEST.REALM\n"
             + "[realms]\n TEST.REALM = {\n  kdc = 127.0.0.1:6088\n }\n");
        System.setProperty("java.security.krb5.realm", "PROP.REALM");
        System.setProperty("java.security.krb5.kdc", "127.0.0.1:7088");
        // The properties are read at refresh, so setting them alone would not change the instance.
        Config.refresh();
        Config config = Config.getInstance();
        assertEquals("PROP.REALM", config.getDefaultRealm());
        assertEquals("127.0.0.1:7088", config.getKDCList("PROP.REALM"));
        // The file's realm keeps its own KDC list beside the one from the properties.
        assertEquals("127.0.0.1:6088", config.getKDCList("TEST.REALM"));

        // a missing file is an empty configuration
        System.setProperty("java.security.krb5.conf",
                           new File(folder.getRoot(), "none").getPath());
        // The realm property is cleared too, or it would still supply the default realm below.
        System.clearProperty("java.security.krb5.realm");
        Config.refresh();
        assertNull(Config.getInstance().getDefaultRealm());
    }
}
