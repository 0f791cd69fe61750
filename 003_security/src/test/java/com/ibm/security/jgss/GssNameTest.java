/*
 * Checks how the Kerberos mechanism builds, exports and compares names, how the manager refuses
 * malformed exported names, and how TokenHeader frames a mechanism token. Before any test runs, a
 * krb5.conf written into the class rule's temporary folder sets the default realm. Name elements
 * built without a realm then take TEST.REALM. The framing test needs no Kerberos setup.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Names of the Kerberos mechanism (through its factory, as GSSNameImpl
 * canonicalizes them), the exported-name and token framings, and the
 * provider registration the mechanism is found by. GSSManagerImpl itself
 * finds no mechanism: its mechanism Oids are built from blank literals.
 */
public class GssNameTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void config() throws Exception {
        File conf = tmp.newFile("krb5.conf");
        try (FileWriter w = new FileWriter(conf)) {
            w.write("[libdefaults]\n default_realm = TEST.REALM\n");
        }
        System.setProperty("java.security.krb5.conf", conf.getPath());
        // The refresh must follow the property, or the configuration read before it would still be
        // used.
        Config.refresh();
    }

    @Test
    public void userAndServiceNamesExportedAndCompared() throws Exception {
        MechanismFactory f = new Krb5MechFactory();
        GSSNameSpi user = f.getNameElement("alice", GSSName.NT_USER_NAME);
        assertEquals("alice@TEST.REALM", user.toString());
        GSSNameSpi service = f.getNameElement("HTTP@Web.Example", GSSName.NT_HOSTBASED_SERVICE);
        assertEquals("HTTP/web.example@TEST.REALM", service.toString());
        assertEquals(GSSName.NT_HOSTBASED_SERVICE, service.getStringNameType());
        // An exported name read back must be equal and hash alike, as hash-based collections rely
        // on.
        GSSNameSpi imported = f.getNameElement(service.export(), GSSName.NT_EXPORT_NAME);
        assertEquals(service, imported);
        assertEquals(service.hashCode(), imported.hashCode());
        assertFalse(service.equals(user));
        // With a null name type, a string that already carries the realm gives the same name as
        // the user-name form.
        assertEquals(f.getNameElement("alice@TEST.REALM", null), user);
        try {
            f.getNameElement("x", GSSName.NT_ANONYMOUS);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_NAMETYPE, e.getMajor());
        }
    }

    @Test
    public void managerNamesCompareAndRefuseBadExports() throws Exception {
        GSSManagerImpl m = new GSSManagerImpl();
        GSSName a = m.createName("alice", GSSName.NT_USER_NAME);
        assertTrue(a.equals(m.createName("alice", GSSName.NT_USER_NAME)));
        assertFalse(a.equals(m.createName("bob", GSSName.NT_USER_NAME)));
        // names whose keys share a hash code
        assertFalse(m.createName("Aa", GSSName.NT_USER_NAME).equals(m.createName("BB", GSSName.NT_USER_NAME)));
        // The manager's names here are not mechanism names.
        assertFalse(a.isMN());
        byte[] hugeToken = { 4, 1, 0, 3, 6, 1, 0x2a, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xf0 };
        // Each of these exported forms must fail with BAD_NAME, not with another exception or a
        // partly read name.
        for (byte[] bad : new byte[][] { { 4 }, { 5, 1, 0, 0 }, { 4, 1, 0, 9, 6 }, hugeToken }) {
            try {
                m.createName(bad, GSSName.NT_EXPORT_NAME);
                fail();
            } catch (GSSException e) {
                assertEquals(GSSException.BAD_NAME, e.getMajor());
            }
        }
    }

    @Test
    public void providerRegistersTheMechanismFactory() {
        // ProviderSetupAction writes the key ProviderMechanism reads
        assertEquals(Krb5MechFactory.class.getName(),
                     ProviderMechanism.getMechanismClassName(new IBMJGSSProvider(),
                                                             GSSManagerImpl.MECH_TYPE_KRB5));
    }

    @Test
    public void tokenHeaderFraming() throws Exception {
        Oid mech = new Oid("1.3.6.1.4.1.99999.1");
        // A 300-byte token makes the DER length take the long form (0x82 0x01 0x2C), so the header
        // is longer than with a short token.
        byte[] token = new byte[300];
        token[299] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TokenHeader framed = new TokenHeader(mech, token);
        assertEquals(framed.getEncodedLength(), framed.asn1Encode(out));
        assertEquals(out.size(), TokenHeader.getHeaderSize(mech, 300) + 300);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        TokenHeader read = new TokenHeader(in);
        assertEquals(mech, read.getMechanism());
        assertEquals(300, read.getMechTokenLen());
        // Reading the header consumes only the header, leaving exactly the 300 token bytes in the
        // stream.
        assertEquals(300, in.available());
        byte[] bad = out.toByteArray();
        // Replacing the leading tag with 0x30 (a SEQUENCE tag) must make the reader refuse the
        // header as DEFECTIVE_TOKEN.
        bad[0] = 0x30;
        try {
            new TokenHeader(new ByteArrayInputStream(bad));
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }
}
