/*
 * Runs real Kerberos exchanges through the package's request classes against one Kerby KDC, which
 * the class starts before any test and stops after all of them. startKdc creates the client alice
 * and the service host/localhost, and exports alice's keytab. Tests get TGTs by password, by
 * keytab key or from a credentials cache, then use them for TGS requests. Each result is checked
 * by decrypting the ticket with a key built apart from the reply. Failure cases assert the error
 * code carried by KrbException. The KDC, the temporary folder and the java.security.krb5.conf
 * property are shared by every test.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.StreamCredentialsCache;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AS and TGS exchanges against the Kerby KDC of {@link KdcTestSupport}
 * (UDP, des-cbc-md5), through the project's own classes. KrbAsReq builds its
 * server name from a blank prefix and the realm, so the AS requests ask for
 * TEST.REALM@TEST.REALM, which the test KDC holds with krbtgt's keys
 * (PLAN.md, blank literals).
 */
public class KdcExchangeTest {

   /**
    * Holds the KDC work directory, the exported keytabs and the ccache file, and is deleted after
    * the class has run.
    */
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   static KdcTestSupport kdc;
   static File aliceKeytab;

   @BeforeClass
   public static void startKdc() throws Exception {
      // With udp true, the KDC also listens on UDP at the TCP port number.
      kdc = new KdcTestSupport(tmp.newFolder("kdc"), true);
      kdc.createPrincipal("alice", "alice-pw");
      kdc.createPrincipal("host/localhost", "host-pw");
      // Exported once here, because only asWithKeytabKeys reads it.
      aliceKeytab = kdc.exportKeytab("alice");
   }

   @AfterClass
   public static void stopKdc() throws Exception {
      // Besides stopping the server, this restores the krb5.conf property that was in force before
      // the class, so later test classes are unaffected.
      kdc.stop();
   }

   static PrincipalName alice() throws Exception {
      return new PrincipalName("alice@" + KdcTestSupport.REALM);
   }

   /**
    * AS exchange with a password: the request carries PA-ENC-TIMESTAMP under
    * the password's key, which the KDC requires (see the test without key).
    */
   static Credentials tgt(String password) throws Exception {
      // Null in the remaining arguments leaves those request fields at the constructor's choice;
      // the password builds the PA-ENC-TIMESTAMP key.
      KrbAsReq req = new KrbAsReq(new StringBuffer(password), new KDCOptions(), alice(),
                                  null, null, null, null, null, null, null);
      req.send();
      // The reply's encrypted part is decrypted with a key derived again from the same password,
      // so both StringBuffers must hold the same text.
      return req.getReply(new StringBuffer(password)).getCreds();
   }

   /**
    * Usage is the RFC 4120 key usage number; callers pass 2, the usage of a ticket's encrypted
    * part under the server key.
    */
   static byte[] decrypt(EncryptedData data, EncryptionKey key, int usage) throws Exception {
      return data.reset(data.decrypt(key, usage), true);
   }

   @Test
   public void asWithPasswordGetsTgt() throws Exception {
      Credentials tgt = tgt("alice-pw");
      assertEquals("alice@TEST.REALM", tgt.getClient().toString());
      // the blank prefix leaves the realm alone as the server name
      assertEquals("TEST.REALM@TEST.REALM", tgt.getServer().toString());
      // des-cbc-md5 heads KdcTestSupport.ETYPES.
      assertEquals(EncryptedData.ETYPE_DES_CBC_MD5, tgt.getSessionKey().getEType());
      // the TGT decrypts with the KDC's key, read through the project's KeyTab
      EncryptedData enc = tgt.getTicket().getEncryptedPart();
      EncryptionKey tgsKey = Credentials.getServiceCreds("krbtgt/TEST.REALM@TEST.REALM",
                                                         kdc.exportKeytab("krbtgt/TEST.REALM"))
                                        .getServiceKey(enc.getEType());
      EncTicketPart part = new EncTicketPart(decrypt(enc, tgsKey, 2));
      // The session key sealed inside the ticket must equal the one the client read from the
      // reply, which shows that both came from the same exchange.
      assertArrayEquals(tgt.getSessionKey().getBytes(), part.getEncryptionKey().getBytes());
   }

   @Test
   public void asWithoutKeyIsAskedForPreauthentication() throws Exception {
      // The one-argument constructor adds no pre-authentication data, so the KDC refuses before
      // issuing any ticket.
      KrbAsReq req = new KrbAsReq(alice());
      req.send();
      try {
         req.getReply(new EncryptionKey("alice-pw", alice().getSalt()));
         fail();
      } catch (KrbException e) {
         assertEquals(25, e.returnCode()); // KDC_ERR_PREAUTH_REQUIRED
      }
   }

   @Test
   public void asWithWrongPasswordFails() throws Exception {
      try {
         // The PA-ENC-TIMESTAMP is sealed with a key from the wrong password, so the KDC cannot
         // decrypt it.
         tgt("wrong");
         fail();
      } catch (KrbException e) {
         // Kerby answers a PA-ENC-TIMESTAMP that does not decrypt with
         // KRB_AP_ERR_BAD_INTEGRITY (MIT with KDC_ERR_PREAUTH_FAILED, 24)
         assertEquals(31, e.returnCode());
      }
   }

   @Test
   public void asWithKeytabKeys() throws Exception {
      Credentials keys = Credentials.getServiceCreds("alice@TEST.REALM", aliceKeytab);
      // The keytab holds one key for each etype of ETYPES; the des-cbc-crc key is picked to differ
      // from the password test's md5 session key.
      EncryptionKey key = keys.getServiceKey(EncryptedData.ETYPE_DES_CBC_CRC);
      KrbAsReq req = new KrbAsReq(key, new KDCOptions(), alice(), null, null, null, null,
                                  new int[] {EncryptedData.ETYPE_DES_CBC_CRC}, null, null);
      req.send();
      Credentials tgt = req.getReply(key).getCreds();
      assertEquals("alice@TEST.REALM", tgt.getClient().toString());
      assertEquals(EncryptedData.ETYPE_DES_CBC_CRC, tgt.getSessionKey().getEType());
   }

   @Test
   public void tgsGetsServiceTicketThatDecryptsWithTheServiceKey() throws Exception {
      Credentials tgt = tgt("alice-pw");
      // Sends a TGS request with the TGT; the service name is given without a realm and comes back
      // with TEST.REALM appended.
      Credentials svc = Credentials.acquireServiceCreds("host/localhost", tgt);
      assertEquals("host/localhost@TEST.REALM", svc.getServer().toString());
      assertEquals("alice@TEST.REALM", svc.getClient().toString());

      Ticket ticket = svc.getTicket();
      PrincipalName host = new PrincipalName("host/localhost@TEST.REALM");
      // The host key is derived from the password, the principal's salt and the ticket's own
      // etype, so it matches whichever etype the KDC chose.
      EncryptionKey hostKey = new EncryptionKey("host-pw", host.getSalt(),
                                                ticket.getEncryptedPart().getEType());
      EncTicketPart part = new EncTicketPart(decrypt(ticket.getEncryptedPart(), hostKey, 2));
      assertArrayEquals(svc.getSessionKey().getBytes(), part.getEncryptionKey().getBytes());
      // getNameString gives the name without its realm.
      assertEquals("alice", part.getClient().getNameString());
   }

   @Test
   public void replyToAnotherRequestIsRefused() throws Exception {
      EncryptionKey key = new EncryptionKey("alice-pw", alice().getSalt());
      KrbAsReq first = new KrbAsReq(alice(), key);
      first.send();
      try {
         // Parses the first request's reply bytes against a second, fresh request; the second
         // request's nonce differs, so the reply is rejected.
         new KrbAsRep(first.replyBytes, key, new KrbAsReq(alice(), key));
         fail();
      } catch (KrbException e) {
         assertEquals(41, e.returnCode()); // KRB_AP_ERR_MODIFIED: the nonce differs
      }
   }

   @Test
   public void tgtFromCacheFileServesTgs() throws Exception {
      KrbAsReq req = new KrbAsReq(new StringBuffer("alice-pw"), new KDCOptions(), alice(),
                                  null, null, null, null, null, null, null);
      req.send();
      File file = new File(tmp.getRoot(), "ccache");
      // The try block closes the stream after save, so the file is complete before
      // acquireTGTFromCache reads it.
      try (FileOutputStream out = new FileOutputStream(file)) {
         StreamCredentialsCache cache = new StreamCredentialsCache(alice(), out);
         cache.addCredential(req.getReply(new StringBuffer("alice-pw")).toCcacheCredential());
         cache.save();
      }
      Credentials tgt = Credentials.acquireTGTFromCache(alice(), file.getPath());
      assertEquals("TEST.REALM@TEST.REALM", tgt.getServer().toString());
      // A TGT read back from the cache must still serve a TGS request, so its ticket and session
      // key survive the round trip.
      Credentials svc = Credentials.acquireServiceCreds("host/localhost", tgt);
      assertEquals("alice@TEST.REALM", svc.getClient().toString());
   }

   @Test
   public void tgsForUnknownServiceEndsInKdcError() throws Exception {
      try {
         // host/nowhere was never created in the KDC.
         Credentials.acquireServiceCreds("host/nowhere", tgt("alice-pw"));
         fail();
      } catch (KrbException e) {
         assertEquals(7, e.returnCode()); // KDC_ERR_S_PRINCIPAL_UNKNOWN
      }
   }
}
