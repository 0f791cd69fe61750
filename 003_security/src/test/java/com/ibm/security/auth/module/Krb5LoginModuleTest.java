package com.ibm.security.auth.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KdcTestSupport;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.StreamCredentialsCache;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Krb5LoginModule under JAAS (LoginContext, a Configuration built here, a
 * CallbackHandler) against the Kerby KDC of {@link KdcTestSupport}.
 *
 * <p>Every option name is a blank literal, so the module knows one option key,
 * "", and reads all its options from it: {"" : ""} selects the keytab mode,
 * a cache and a keytab at once, which validateConfig refuses; the ticket-cache
 * and keytab modes are unreachable and only the default password mode is
 * left. That mode asks for the user name with {@code new NameCallback("")}
 * (blank prompt), which the JDK refuses before the handler is called; the
 * user name option would skip that prompt but its name is blank too.
 * {@link NamedModule} gives the module the user name, mode, cache or keytab
 * URL, as those options would, so that the three modes run from LoginContext.
 */
public class Krb5LoginModuleTest {

   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   static KdcTestSupport kdc;

   @BeforeClass
   public static void startKdc() throws Exception {
      kdc = new KdcTestSupport(tmp.newFolder("kdc"), true);
      kdc.createPrincipal("alice", "alice-pw");
   }

   @AfterClass
   public static void stopKdc() throws Exception {
      kdc.stop();
   }

   /** Krb5LoginModule with fields set to the values the blank options would set. */
   public static class NamedModule extends Krb5LoginModule {
      static final Map<String, Object> fields = new HashMap<String, Object>();

      public void initialize(Subject s, CallbackHandler h, Map shared, Map options) {
         super.initialize(s, h, shared, options);
         try {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
               Field f = Krb5LoginModule.class.getDeclaredField(e.getKey());
               f.setAccessible(true);
               f.set(this, e.getValue());
            }
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
         }
      }
   }

   /** A second module whose commit fails, so that LoginContext aborts. */
   public static class FailingModule implements LoginModule {
      public void initialize(Subject s, CallbackHandler h, Map shared, Map options) {
      }

      public boolean login() {
         return true;
      }

      public boolean commit() throws LoginException {
         throw new LoginException("commit fails");
      }

      public boolean abort() {
         return true;
      }

      public boolean logout() {
         return true;
      }
   }

   /** Answers NameCallback and PasswordCallback, recording the prompts asked. */
   static class Handler implements CallbackHandler {
      final String name;
      final String password;
      final List<String> prompts = new ArrayList<String>();

      Handler(String name, String password) {
         this.name = name;
         this.password = password;
      }

      public void handle(Callback[] callbacks) {
         for (Callback cb : callbacks) {
            if (cb instanceof NameCallback) {
               prompts.add(((NameCallback) cb).getPrompt());
               ((NameCallback) cb).setName(name);
            } else if (cb instanceof PasswordCallback) {
               prompts.add(((PasswordCallback) cb).getPrompt());
               ((PasswordCallback) cb).setPassword(password.toCharArray());
            }
         }
      }
   }

   static Configuration config(Map<String, ?> options, Class<?>... modules) {
      final AppConfigurationEntry[] entries = new AppConfigurationEntry[modules.length];
      for (int i = 0; i < modules.length; i++) {
         entries[i] = new AppConfigurationEntry(modules[i].getName(),
                                                LoginModuleControlFlag.REQUIRED, options);
      }
      return new Configuration() {
         public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return entries;
         }
      };
   }

   static LoginContext context(Subject subject, Handler handler, Class<?>... modules)
      throws LoginException {
      return new LoginContext("test", subject, handler,
                              config(new HashMap<String, Object>(), modules));
   }

   static LoginContext named(String user, Subject subject, Handler handler, Class<?>... modules)
      throws LoginException {
      NamedModule.fields.clear();
      NamedModule.fields.put("userName", user);
      return context(subject, handler, modules);
   }

   /** NamedModule with these field, value pairs. */
   static LoginContext withFields(Subject subject, Handler handler, Object... fields)
      throws LoginException {
      NamedModule.fields.clear();
      for (int i = 0; i < fields.length; i += 2) {
         NamedModule.fields.put((String) fields[i], fields[i + 1]);
      }
      return context(subject, handler, NamedModule.class);
   }

   static LoginException loginFails(LoginContext lc) {
      try {
         lc.login();
      } catch (LoginException e) {
         return e;
      }
      fail("login succeeded");
      return null;
   }

   static boolean thrownIn(Exception e, String method) {
      for (StackTraceElement el : e.getStackTrace()) {
         if (el.getMethodName().equals(method)) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void passwordLoginCommitsPrincipalAndTicketAndLogoutTakesThemOut() throws Exception {
      Subject subject = new Subject();
      Handler handler = new Handler(null, "alice-pw");
      LoginContext lc = named("alice", subject, handler, NamedModule.class);
      lc.login();

      // only the password is asked for; its prompt names the principal in
      // the default realm
      assertEquals(1, handler.prompts.size());
      assertTrue(handler.prompts.get(0).startsWith("alice@TEST.REALM"));
      KerberosPrincipal principal = new KerberosPrincipal("alice@TEST.REALM");
      assertEquals(Collections.singleton(principal), subject.getPrincipals());
      KerberosTicket ticket = subject.getPrivateCredentials(KerberosTicket.class).iterator().next();
      assertEquals(principal, ticket.getClient());
      // the blank prefix leaves the realm alone as the TGT's server (PLAN.md)
      assertEquals(new KerberosPrincipal("TEST.REALM@TEST.REALM"), ticket.getServer());
      assertTrue(ticket.isCurrent());
      assertEquals(3, ticket.getSessionKeyType());
      // the password mode keeps no keys
      assertTrue(subject.getPrivateCredentials(KerberosKey.class).isEmpty());

      lc.logout();
      assertTrue(subject.getPrincipals().isEmpty());
      assertTrue(subject.getPrivateCredentials().isEmpty());
      assertTrue(ticket.isDestroyed());
   }

   @Test
   public void abortTakesOutWhatCommitPutIn() throws Exception {
      // another module's commit fails after this one's: abort runs logout
      Subject subject = new Subject();
      LoginContext lc = named("alice@TEST.REALM", subject, new Handler(null, "alice-pw"),
                              NamedModule.class, FailingModule.class);
      assertEquals("commit fails", loginFails(lc).getMessage());
      assertTrue(subject.getPrincipals().isEmpty());
      assertTrue(subject.getPrivateCredentials().isEmpty());
   }

   @Test
   public void wrongPasswordAndUnknownUserFail() throws Exception {
      Subject subject = new Subject();
      LoginException wrong = loginFails(named("alice@TEST.REALM", subject, new Handler(null, "wrong"),
                                              NamedModule.class));
      assertTrue(wrong instanceof FailedLoginException);

      LoginException unknown = loginFails(named("nobody@TEST.REALM", subject, new Handler(null, "pw"),
                                                NamedModule.class));
      assertTrue(unknown instanceof FailedLoginException);
      // the KDC's error: KDC_ERR_C_PRINCIPAL_UNKNOWN (6)
      assertTrue(unknown.getMessage(), unknown.getMessage().contains(" 6 "));
      assertTrue(subject.getPrincipals().isEmpty());
      assertTrue(subject.getPrivateCredentials().isEmpty());
   }

   @Test
   public void ticketCacheLoginCommitsTheCachedTgt() throws Exception {
      // alice's TGT in a cache file written by the project's own classes
      PrincipalName alice = new PrincipalName("alice@TEST.REALM");
      EncryptionKey key = new EncryptionKey("alice-pw", alice.getSalt());
      KrbAsReq req = new KrbAsReq(alice, key);
      req.send();
      Credential tgt = req.getReply(key).toCcacheCredential();
      File file = tmp.newFile();
      try (FileOutputStream out = new FileOutputStream(file)) {
         StreamCredentialsCache cache = new StreamCredentialsCache(alice, out);
         cache.addCredential(tgt);
         cache.save();
      }
      // the value the blank cache option would set; the default mode
      // (ticket cache only) then reads it and prompts for nothing
      Subject subject = new Subject();
      Handler handler = new Handler(null, null);
      withFields(subject, handler, "ticketCacheUrl", file.toURI().toString()).login();
      assertTrue(handler.prompts.isEmpty());
      assertEquals(Collections.singleton(new KerberosPrincipal("alice@TEST.REALM")),
                   subject.getPrincipals());
      KerberosTicket ticket = subject.getPrivateCredentials(KerberosTicket.class).iterator().next();
      assertArrayEquals(tgt.setKrbCreds().getEncoded(), ticket.getEncoded());
      assertEquals(1, subject.getPrivateCredentials().size());
   }

   @Test
   public void keytabLoginCommitsKeysAndLogoutTakesThemOut() throws Exception {
      String keytab = kdc.exportKeytab("alice").toURI().toString();
      KerberosPrincipal alice = new KerberosPrincipal("alice@TEST.REALM");
      // values the blank options would set: the keytab, and mode 0 (ticket
      // cache and keytab), which gets a TGT with the keytab's keys
      Subject subject = new Subject();
      Handler handler = new Handler(null, null);
      LoginContext lc = withFields(subject, handler, "loginMode", 0, "keyTabUrl", keytab);
      lc.login();
      assertTrue(handler.prompts.isEmpty());
      assertEquals(Collections.singleton(alice), subject.getPrincipals());
      KerberosTicket ticket = subject.getPrivateCredentials(KerberosTicket.class).iterator().next();
      assertEquals(alice, ticket.getClient());
      Set<KerberosKey> keys = subject.getPrivateCredentials(KerberosKey.class);
      assertEquals(2, keys.size()); // des-cbc-md5 and des-cbc-crc
      for (KerberosKey k : keys) {
         assertEquals(alice, k.getPrincipal());
         assertArrayEquals(new EncryptionKey("alice-pw", "TEST.REALMalice", k.getKeyType()).getBytes(),
                           k.getEncoded());
      }
      lc.logout();
      assertTrue(subject.getPrincipals().isEmpty());
      assertTrue(subject.getPrivateCredentials().isEmpty());
      assertTrue(keys.iterator().next().isDestroyed());

      // the keytab-only mode (2) keeps the keys and asks the KDC for nothing
      withFields(subject, handler, "loginMode", 2, "keyTabUrl", keytab).login();
      assertEquals(Collections.singleton(alice), subject.getPrincipals());
      assertEquals(2, subject.getPrivateCredentials(KerberosKey.class).size());
      assertTrue(subject.getPrivateCredentials(KerberosTicket.class).isEmpty());
   }

   @Test
   public void defaultModeStopsAtTheBlankNamePrompt() throws Exception {
      Handler handler = new Handler("alice", "alice-pw");
      LoginException e = loginFails(context(new Subject(), handler, Krb5LoginModule.class));
      assertEquals(IllegalArgumentException.class.getName(), e.getMessage());
      assertTrue(handler.prompts.isEmpty());
   }

   @Test
   public void blankOptionNamesLeaveOnlyThePasswordMode() throws Exception {
      Handler handler = new Handler("alice", "alice-pw");
      Map<String, String> options = new HashMap<String, String>();
      // an option under any other name is unknown
      options.put("principal", "alice");
      LoginException unknown = loginFails(new LoginContext("test", new Subject(), handler,
                                                          config(options, NamedModule.class)));
      // the one known name sets every option: cache and keytab together are refused
      options.clear();
      options.put("", "");
      LoginException both = loginFails(new LoginContext("test", new Subject(), handler,
                                                       config(options, NamedModule.class)));
      // any other value is refused by the first option read (debug)
      options.put("", "true");
      LoginException value = loginFails(new LoginContext("test", new Subject(), handler,
                                                        config(options, NamedModule.class)));
      assertTrue(unknown.getMessage().contains("principal"));
      assertTrue(thrownIn(both, "validateConfig"));
      assertTrue(value.getMessage().contains("true"));
      assertTrue(handler.prompts.isEmpty());
   }
}
