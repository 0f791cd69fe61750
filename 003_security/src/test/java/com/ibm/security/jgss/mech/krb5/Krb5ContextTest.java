package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.*;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KdcTestSupport;
import com.ibm.security.krb5.KrbApReq;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.LocalSeqNumber;
import com.ibm.security.krb5.internal.ccache.CacheOutputStream;
import com.ibm.security.krb5.internal.ktab.KeyTab;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.identity.backend.IdentityBackend;
import org.apache.kerby.kerberos.kerb.request.KrbIdentity;
import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Kerberos mechanism of this project against the JDK's own (the krb5.conf
 * of KdcTestSupport allows its DES etypes), on a Kerby KDC. The acceptor
 * (Krb5Context) stops at Krb5Context.java:1527, AuthZInfo.getReference(),
 * whose class initialisation fails at AuthZInfo.java:11 (Class.forName("")),
 * so this project's initiator runs against the JDK acceptor, and the work of
 * an acceptor behind that stop is tested through KrbApReq.
 */
public class Krb5ContextTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String R = "@" + KdcTestSupport.REALM;
    static final String SVC = "svc/localhost" + R, OTHER = "other/localhost" + R;
    /** RFC 1964: the mechanism Oid, which GSSManagerImpl.java:50 builds from a blank literal. */
    static Oid krb5;
    static KdcTestSupport kdc;
    static Subject alice;
    static Map<String, Credentials> keys = new HashMap<String, Credentials>();

    @BeforeClass
    public static void start() throws Exception {
        krb5 = new Oid("1.2.840.113554.1.2.2");
        kdc = new KdcTestSupport(tmp.newFolder(), true);
        kdc.writeKrb5Conf("forwardable = true");
        kdc.createPrincipal("alice", "alicepw");
        for (String s : new String[] { SVC, OTHER }) {
            String name = s.substring(0, s.indexOf('@'));
            kdc.createPrincipal(name, name + "pw");
            keys.put(s, Credentials.getServiceCreds(s, kdc.exportKeytab(name)));
        }
        // delegateCreds asks for its forwarded TGT under a blank prefix, "/REALM",
        // which Kerby reads as "null/REALM": the KDC holds that with krbtgt's keys
        IdentityBackend backend = kdc.kdc.getIdentityService();
        KrbIdentity tgs = backend.getIdentity("krbtgt/" + KdcTestSupport.REALM + R);
        KrbIdentity fwd = new KrbIdentity("null/" + KdcTestSupport.REALM + R);
        fwd.addKeys(new ArrayList<>(tgs.getKeys().values()));
        fwd.setKeyVersion(tgs.getKeyVersion());
        backend.addIdentity(fwd);

        final Map<String, String> o = new HashMap<String, String>();
        o.put("useKeyTab", "true");
        o.put("keyTab", kdc.exportKeytab("alice").getPath());
        o.put("principal", "alice" + R);
        o.put("doNotPrompt", "true");
        o.put("refreshKrb5Config", "true");
        LoginContext lc = new LoginContext("jdk", new Subject(), null, new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, o) };
            }
        });
        lc.login();
        alice = lc.getSubject();
    }

    @AfterClass
    public static void stop() throws Exception {
        kdc.stop();
    }

    /** A Subject holding the service's keys, as read by this project's KeyTab. */
    static Subject keysOf(String service) {
        Subject s = new Subject();
        s.getPrincipals().add(new KerberosPrincipal(service));
        for (EncryptionKey k : keys.get(service).getServiceKeys()) {
            s.getPrivateCredentials().add(new KerberosKey(new KerberosPrincipal(service),
                k.getBytes(), k.getEType(), k.getKeyVersionNumber().intValue()));
        }
        return s;
    }

    /** The JDK's acceptor for the service. */
    static GSSContext jdkAcceptor(final String service, ChannelBinding cb) throws Exception {
        GSSManager m = GSSManager.getInstance();
        GSSContext c = m.createContext(Subject.doAs(keysOf(service),
            (PrivilegedExceptionAction<GSSCredential>) () -> m.createCredential(
                m.createName(service, GSSName.NT_USER_NAME), 0, krb5, GSSCredential.ACCEPT_ONLY)));
        c.setChannelBinding(cb);
        return c;
    }

    static Field field(String name) throws Exception {
        Field f = Krb5Context.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * This project's initiator from alice's TGT. Krb5Context.generateSubKey
     * stops at KeyGenerator.getInstance("") (Krb5Context.java:2373), so the
     * test puts the key that line would give, a random key of the session
     * key's etype, into localSubKey (generateSubKey runs only while it is null).
     */
    static Krb5Context initiator(String target, boolean deleg, ChannelBinding cb) throws Exception {
        return initiator(target, deleg, cb, tgt());
    }

    static Credentials tgt() throws Exception {
        KerberosTicket t = alice.getPrivateCredentials(KerberosTicket.class).iterator().next();
        return new Credentials(t.getEncoded(), t.getClient().getName(), t.getServer().getName(),
            t.getSessionKey().getEncoded(), t.getSessionKeyType(), t.getFlags(), t.getAuthTime(),
            t.getStartTime(), t.getEndTime(), t.getRenewTill(), null);
    }

    static Krb5Context initiator(String target, boolean deleg, ChannelBinding cb, Credentials tgt)
            throws Exception {
        Krb5Context init = new Krb5Context(new KerberosName(target, GSSName.NT_USER_NAME),
                                           new KerberosCredential(tgt), 0);
        init.requestMutualAuth(true);
        init.requestSequenceDet(true);
        init.requestReplayDet(true);
        init.requestConf(true);
        init.requestInteg(true);
        init.requestCredDeleg(deleg);
        if (cb != null) {
            init.setChannelBinding(cb);
        }
        byte[] key = new byte[8];
        new SecureRandom().nextBytes(key);
        field("localSubKey").set(init, new EncryptionKey(tgt.getSessionKey().getEType(), key));
        return init;
    }

    /** The GSS framing (RFC 2743 3.1) of a token of the mechanism. */
    static byte[] frame(byte[] inner) throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TokenHeader(krb5, inner).asn1Encode(out);
        return out.toByteArray();
    }

    /** A stream that gives the bytes in two reads, as a network may. */
    static InputStream twoPieces(byte[] b) {
        return new SequenceInputStream(new ByteArrayInputStream(b, 0, b.length / 2),
                                       new ByteArrayInputStream(b, b.length / 2, b.length - b.length / 2));
    }

    /** Runs our initiator against the JDK acceptor, the AP-REP processed by ours. */
    static void establish(Krb5Context init, GSSContext acc) throws Exception {
        byte[] req = frame(init.initSecContext(null, 0));
        byte[] rep = acc.acceptSecContext(req, 0, req.length);
        InputStream in = twoPieces(rep);
        assertNull(init.initSecContext(in, new TokenHeader(in).getMechTokenLen()));
        assertTrue(init.isEstablished() && acc.isEstablished());
    }

    /**
     * What wrap() or getMIC() of our context would send: the token that
     * Krb5Context.java:734/957 build, whose framing (WrapToken.encode) stops at
     * the blank mechanism Oid (BAD_MECH); framed here with the Kerberos Oid.
     */
    static byte[] send(Krb5Context c, boolean wrap, byte[] msg, boolean conf) throws Exception {
        Method m = Krb5Context.class.getDeclaredMethod("getActiveKey");
        m.setAccessible(true);
        EncryptionKey key = (EncryptionKey) m.invoke(c);
        int seq = ((LocalSeqNumber) field("localSeqNumber").get(c)).step();
        MessageProp p = new MessageProp(0, conf);
        Krb5MessageToken t = wrap ? WrapToken.create(1, msg, 0, msg.length, p, seq, true, key)
            : Krb5MessageToken.create(1, msg, 0, msg.length, p, seq, true, key);
        return frame(((WrapToken) t).finish());
    }

    @Test
    public void mutualAuthenticationWithJdkAcceptor() throws Exception {
        Krb5Context init = initiator(SVC, false, null);
        GSSContext acc = jdkAcceptor(SVC, null);
        establish(init, acc);
        assertTrue(init.getMutualAuthState() && acc.getMutualAuthState());
        assertTrue(acc.getSequenceDetState() && acc.getReplayDetState() && !acc.getCredDelegState());
        assertEquals("alice" + R, acc.getSrcName().toString());
        assertEquals(SVC, acc.getTargName().toString());
        // the stops: our initiator without the test's subkey, our acceptor at AuthZInfo
        Krb5Context plain = new Krb5Context(new KerberosName(SVC, GSSName.NT_USER_NAME),
                                            new KerberosCredential(tgt()), 0);
        GSSException e = assertThrows(GSSException.class, () -> plain.initSecContext(null, 0));
        assertTrue(e.getMinorString().contains("NoSuchAlgorithmException"));
        byte[] req = initiator(SVC, false, null).initSecContext(null, 0);
        Krb5Context ours = Subject.doAs(keysOf(SVC), (PrivilegedExceptionAction<Krb5Context>) () -> {
            Krb5MechFactory f = new Krb5MechFactory();
            return (Krb5Context) f.getMechanismContext(f.getCredentialElement(
                f.getNameElement(SVC, GSSName.NT_USER_NAME), 0, 0, GSSCredential.ACCEPT_ONLY));
        });
        assertThrows(LinkageError.class, () -> ours.acceptSecContext(new ByteArrayInputStream(req), req.length));
    }

    @Test
    public void wrapAndMicBothWays() throws Exception {
        Krb5Context init = initiator(SVC, false, null);
        GSSContext acc = jdkAcceptor(SVC, null);
        establish(init, acc);
        byte[] msg = "hello".getBytes("UTF-8");
        for (boolean conf : new boolean[] { true, false }) {
            byte[] tok = acc.wrap(msg, 0, msg.length, new MessageProp(0, conf));
            MessageProp p = new MessageProp(0, !conf);
            assertArrayEquals(msg, init.unwrap(tok, 0, tok.length, p));
            assertEquals(conf, p.getPrivacy());
            tok = send(init, true, msg, conf);
            p = new MessageProp(0, !conf);
            assertArrayEquals(msg, acc.unwrap(tok, 0, tok.length, p));
            assertEquals(conf, p.getPrivacy());
            assertFalse(p.isGapToken() || p.isUnseqToken());
        }
        byte[] mic = acc.getMIC(msg, 0, msg.length, new MessageProp(0, false));
        init.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, new MessageProp(0, false));
        mic = acc.getMIC(msg, 0, msg.length, new MessageProp(0, false));
        init.verifyMIC(new ByteArrayInputStream(mic), twoPieces(msg), new MessageProp(0, false));
        mic = send(init, false, msg, false);
        MessageProp mp = new MessageProp(0, false);
        acc.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, mp);
        assertFalse(mp.isGapToken() || mp.isUnseqToken());
        // a changed message or token is refused on our side
        byte[] bad = "hellO".getBytes("UTF-8");
        byte[] m1 = acc.getMIC(msg, 0, msg.length, new MessageProp(0, false));
        byte[] m2 = acc.getMIC(msg, 0, msg.length, new MessageProp(0, false));
        byte[] w = acc.wrap(msg, 0, msg.length, new MessageProp(0, true));
        w[w.length - 1] ^= 1;
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class, () -> init.verifyMIC(
            m1, 0, m1.length, bad, 0, bad.length, new MessageProp(0, false))).getMajor());
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class, () -> init.verifyMIC(
            new ByteArrayInputStream(m2), new ByteArrayInputStream(bad), new MessageProp(0, false))).getMajor());
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class,
            () -> init.unwrap(w, 0, w.length, new MessageProp(0, false))).getMajor());
        // wrap and getMIC frame with the blank mechanism Oid
        assertEquals(GSSException.BAD_MECH, assertThrows(GSSException.class,
            () -> init.wrap(msg, 0, msg.length, new MessageProp(0, true))).getMajor());
        assertEquals(GSSException.BAD_MECH, assertThrows(GSSException.class,
            () -> init.getMIC(msg, 0, msg.length, new MessageProp(0, false))).getMajor());
        assertEquals(GSSException.BAD_MECH, assertThrows(GSSException.class, () -> init.wrap(
            new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), new MessageProp(0, true))).getMajor());
    }

    @Test
    public void sequenceAndReplayDetection() throws Exception {
        Krb5Context init = initiator(SVC, false, null);
        GSSContext acc = jdkAcceptor(SVC, null);
        establish(init, acc);
        byte[] m = { 1, 2, 3 };
        byte[][] t = new byte[5][];   // wrap, MIC, wrap, MIC, wrap
        for (int i = 0; i < 5; i++) {
            t[i] = i % 2 == 0 ? acc.wrap(m, 0, 3, new MessageProp(0, true))
                              : acc.getMIC(m, 0, 3, new MessageProp(0, false));
        }
        int[] order = { 0, 1, 0, 1, 3, 2, 4 };
        int[] state = { 0, 0, 1, 1, 2, 0, 2 };   // in order, 1: replayed (unseq), 2: gap
        for (int i = 0; i < order.length; i++) {
            byte[] tok = t[order[i]];
            MessageProp p = new MessageProp(0, false);
            if (order[i] % 2 == 0) {
                init.unwrap(tok, 0, tok.length, p);
            } else {
                init.verifyMIC(tok, 0, tok.length, m, 0, 3, p);
            }
            assertEquals("token " + i, state[i], p.isUnseqToken() ? 1 : p.isGapToken() ? 2 : 0);
        }
    }

    /**
     * Our initiator forwards alice's TGT in KRB-CRED. The JDK acceptor refuses
     * it: the TGT's name has the blank first component of Krb5Context.java:1779.
     * Behind that and the AuthZInfo stop, the acceptor's own code
     * (decryptDelegCreds) reads the KRB-CRED, and the forwarded TGT serves for
     * a ticket to another service, which the JDK accepts from alice.
     */
    @Test
    public void delegation() throws Exception {
        byte[] tok = initiator(SVC, true, null).initSecContext(null, 0);
        byte[] framed = frame(tok);
        assertThrows(IllegalArgumentException.class,
            () -> jdkAcceptor(SVC, null).acceptSecContext(framed, 0, framed.length));
        KrbApReq ap = new KrbApReq(Arrays.copyOfRange(tok, 2, tok.length), keys.get(SVC), null);
        KerberosToken kt = (KerberosToken) new KerberosToken(2, tok, 0, tok.length).decode();
        kt.parse(ap.getChecksum().getBytes());
        assertEquals(1, kt.getFlags() & 1);   // the delegation flag
        Method m = Krb5Context.class.getDeclaredMethod("decryptDelegCreds",
            KRBCred.class, EncryptionKey.class, boolean.class);
        m.setAccessible(true);
        Credentials fwd = (Credentials) m.invoke(null, kt.getKrbCred(), ap.getSubKey(), false);
        assertEquals("alice" + R, fwd.getClient().toString());
        GSSContext other = jdkAcceptor(OTHER, null);
        establish(initiator(OTHER, false, null, fwd), other);
        assertEquals("alice" + R, other.getSrcName().toString());
    }

    @Test
    public void channelBindings() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        establish(initiator(SVC, false, new ChannelBinding(lo, lo, new byte[] { 1 })),
                  jdkAcceptor(SVC, new ChannelBinding(lo, lo, new byte[] { 1 })));
        Krb5Context init = initiator(SVC, false, new ChannelBinding(lo, lo, new byte[] { 1 }));
        GSSContext acc = jdkAcceptor(SVC, new ChannelBinding(lo, lo, new byte[] { 2 }));
        byte[] req = frame(init.initSecContext(null, 0));
        assertEquals(GSSException.BAD_BINDINGS, assertThrows(GSSException.class,
            () -> acc.acceptSecContext(req, 0, req.length)).getMajor());
    }

    /** The AP-REQ of our initiator for the target, without its token id. */
    static byte[] apReq(String target) throws Exception {
        byte[] tok = initiator(target, false, null).initSecContext(null, 0);
        return Arrays.copyOfRange(tok, 2, tok.length);
    }

    /** The acceptor's checks behind the stop, as KrbApReq (with rcache.ReplayCache) makes them. */
    @Test
    public void apReqReplayAndWrongServiceRefused() throws Exception {
        byte[] req = apReq(SVC);
        assertEquals("alice" + R, new KrbApReq(req, keys.get(SVC), null).getClient().toString());
        assertEquals(34, assertThrows(KrbException.class,   // KRB_AP_ERR_REPEAT
            () -> new KrbApReq(req, keys.get(SVC), null)).returnCode());
        byte[] other = apReq(OTHER);
        KrbException e = assertThrows(KrbException.class, () -> new KrbApReq(other, keys.get(SVC), null));
        assertEquals(31, e.returnCode());   // KRB_AP_ERR_BAD_INTEGRITY: not svc's key
        assertEquals(OTHER, new KrbApReq(other, keys.get(OTHER), null).getCreds().getServer().toString());
    }

    /**
     * Initiator credentials: the default one, where not only the Subject's
     * count, from the default cache, user.home/user.name (blank file prefix). In a Subject as the login
     * module's commit fills it, none is found by name: KerberosCredential.java:370
     * looks for the TGT's server as "TEST.REALMTEST.REALM" (blank prefix and
     * separator), which no KerberosPrincipal's name can be. The context keeps
     * its service ticket there (Krb5Context.java:279) for the next (:261, no TGS).
     */
    @Test
    public void initiatorCredentialFromCacheAndSubject() throws Exception {
        Assume.assumeTrue(System.getenv("KRB5CCNAME") == null);
        KrbAsReq as = new KrbAsReq(new PrincipalName("alice" + R), new StringBuffer("alicepw"));
        as.send();
        File dir = tmp.newFolder();
        try (CacheOutputStream out = new CacheOutputStream(
                new FileOutputStream(new File(dir, System.getProperty("user.name"))))) {
            out.writeHeader(new PrincipalName("alice" + R));
            out.writeCredential(as.getReply(new StringBuffer("alicepw")).toCcacheCredential());
        }
        String home = System.getProperty("user.home");
        KerberosCredential c;
        try {
            System.setProperty("user.home", dir.getPath());
            // by default only the Subject's credentials count, and there is none
            assertEquals(GSSException.NO_CRED, assertThrows(GSSException.class,
                () -> new KerberosCredential(null, 0, 0, GSSCredential.INITIATE_ONLY)).getMajor());
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
            c = new KerberosCredential(null, 0, 0, GSSCredential.INITIATE_ONLY);
        } finally {
            System.setProperty("user.home", home);
            System.clearProperty("javax.security.auth.useSubjectCredsOnly");
        }
        Credentials t = c.getCredentials();
        assertEquals("alice" + R, c.getName().toString());
        assertTrue(c.isInitiatorCredential() && !c.isAcceptorCredential());
        long left = (t.getEndTime().getTime() - System.currentTimeMillis()) / 1000;
        assertTrue(Math.abs(c.getInitLifetime() - left) <= 2);
        Subject s = new Subject();
        s.getPrincipals().add(new KerberosPrincipal("alice" + R));
        s.getPrivateCredentials().add(new KerberosTicket(t.getEncoded(), s.getPrincipals(KerberosPrincipal.class)
            .iterator().next(), new KerberosPrincipal(t.getServer().toString()), t.getSessionKey().getBytes(),
            t.getSessionKey().getEType(), t.getFlags(), t.getAuthTime(), t.getStartTime(), t.getEndTime(),
            t.getRenewTill(), null));
        Krb5MechFactory f = new Krb5MechFactory();
        assertEquals(GSSException.NO_CRED, ((GSSException) assertThrows(PrivilegedActionException.class,
            () -> Subject.doAs(s, (PrivilegedExceptionAction<Object>) () -> f.getCredentialElement(
                f.getNameElement("alice" + R, GSSName.NT_USER_NAME), 0, 0, GSSCredential.INITIATE_ONLY)))
            .getException()).getMajor());
        for (int i = 0; i < 2; i++) {
            Subject.doAs(s, (PrivilegedExceptionAction<Object>) () -> {
                establish(initiator(SVC, false, null, t), jdkAcceptor(SVC, null));
                return null;
            });
            assertEquals(2, s.getPrivateCredentials(KerberosTicket.class).size());
        }
    }

    /**
     * Acceptor credentials: the default keytab stops at its path,
     * System.getProperty("") (KeyTabPropertyAction.java:8); the service's keys
     * (read from its keytab by path) in a Subject give one for the service.
     */
    @Test
    public void acceptorCredentialFromKeysInSubject() throws Exception {
        Krb5MechFactory f = new Krb5MechFactory();
        KerberosCredential c = Subject.doAs(keysOf(SVC), (PrivilegedExceptionAction<KerberosCredential>) () ->
            (KerberosCredential) f.getCredentialElement(
                f.getNameElement(SVC, GSSName.NT_USER_NAME), 0, 0, GSSCredential.ACCEPT_ONLY));
        assertEquals(SVC, c.getName().toString());
        assertTrue(c.isAcceptorCredential() && !c.isInitiatorCredential());
        assertEquals(Integer.MAX_VALUE, c.getAcceptLifetime());
        assertEquals("alice" + R, new KrbApReq(apReq(SVC), c.getCredentials(), null).getClient().toString());
        assertThrows(IllegalArgumentException.class, KeyTab::getDefaultKeyTab);
        try {
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
            assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
                () -> new KerberosCredential(GSSCredential.ACCEPT_ONLY)).getMajor());
        } finally {
            System.clearProperty("javax.security.auth.useSubjectCredsOnly");
        }
    }
}
