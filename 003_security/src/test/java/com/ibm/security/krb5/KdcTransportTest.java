/*
 * Checks how requests pick between UDP and TCP. The KDC runs on TCP only. A responder thread owns
 * a UDP socket on the same port; it counts each datagram and answers it with a prepared
 * KRB_ERR_RESPONSE_TOO_BIG error. The counter shows whether a request went out over UDP before the
 * client moved to TCP.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;

import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The choice between UDP and TCP: the Kerby KDC listens on TCP only, and a
 * UDP socket on the same port answers every datagram with
 * KRB_ERR_RESPONSE_TOO_BIG.
 */
public class KdcTransportTest {

   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   static KdcTestSupport kdc;
   static DatagramSocket udp;
   static final AtomicInteger datagrams = new AtomicInteger();

   @BeforeClass
   public static void start() throws Exception {
      // udp false leaves the UDP port number free for the socket bound below.
      kdc = new KdcTestSupport(tmp.newFolder("kdc"), false);
      kdc.createPrincipal("bob", "bob-pw");
      udp = new DatagramSocket(kdc.port, InetAddress.getByName("127.0.0.1"));
      // Error code 52 is KRB_ERR_RESPONSE_TOO_BIG; the reply is encoded once and resent unchanged
      // for every datagram.
      final byte[] tooBig = new KRBError(null, null, null, new KerberosTime(true), 0, 52, null,
                                         null, new Realm(KdcTestSupport.REALM),
                                         new PrincipalName("krbtgt/" + KdcTestSupport.REALM),
                                         null, null)
                                   .asn1Encode();
      Thread responder = new Thread() {
         public void run() {
            try {
               while (true) {
                  DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                  udp.receive(p);
                  datagrams.incrementAndGet();
                  udp.send(new DatagramPacket(tooBig, tooBig.length, p.getSocketAddress()));
               }
            } catch (Exception closed) {
            }
         }
      };
      // As a daemon, the blocked thread does not keep the JVM alive.
      responder.setDaemon(true);
      responder.start();
   }

   @AfterClass
   public static void stop() throws Exception {
      udp.close();
      kdc.stop();
   }

   static void asExchange() throws Exception {
      PrincipalName bob = new PrincipalName("bob@" + KdcTestSupport.REALM);
      KrbAsReq req = new KrbAsReq(new StringBuffer("bob-pw"), new KDCOptions(), bob,
                                  null, null, null, null, null, null, null);
      req.send();
      assertEquals(bob, req.getReply(new StringBuffer("bob-pw")).getCreds().getClient());
   }

   @Test
   public void responseTooBigOverUdpIsRetriedOverTcp() throws Exception {
      // The counter is static and shared, so it is cleared before each exchange.
      datagrams.set(0);
      asExchange();
      // One datagram means the single UDP attempt drew the error and the retry went over TCP.
      assertEquals(1, datagrams.get());
   }

   @Test
   public void udpPreferenceLimitSendsOverTcpFirst() throws Exception {
      // A limit of 1 byte is below any request size, so every request goes over TCP from the
      // start.
      kdc.writeKrb5Conf("udp_preference_limit = 1");
      try {
         datagrams.set(0);
         asExchange();
         assertEquals(0, datagrams.get());
      } finally {
         // Rewrites krb5.conf without the extra line even when the assertion fails, so other tests
         // keep the UDP-first default.
         kdc.writeKrb5Conf();
      }
   }
}
