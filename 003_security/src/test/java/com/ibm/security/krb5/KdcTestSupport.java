package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.apache.kerby.kerberos.kerb.identity.backend.IdentityBackend;
import org.apache.kerby.kerberos.kerb.request.KrbIdentity;
import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * A real KDC for the tests: Apache Kerby's SimpleKdcServer on 127.0.0.1 with
 * realm {@link #REALM} and the DES etypes, plus the krb5.conf that points
 * this project's Config (and the JDK's Kerberos) at it. {@link #main} starts
 * one by hand for the README examples.
 */
public class KdcTestSupport {

   public static final String REALM = "TEST.REALM";
   public static final String ETYPES = "des-cbc-md5 des-cbc-crc";

   public final SimpleKdcServer kdc;
   public final File dir;
   public final int port;
   private final String oldConf = System.getProperty("java.security.krb5.conf");

   /**
    * Starts a KDC on a free port of 127.0.0.1, over TCP and, if udp, UDP on
    * the same port number, and writes its krb5.conf (see
    * {@link #writeKrb5Conf}).
    */
   public KdcTestSupport(File dir, boolean udp) throws Exception {
      this(dir, udp, freePort());
   }

   public KdcTestSupport(File dir, boolean udp, int port) throws Exception {
      this.dir = dir;
      this.port = port;
      kdc = new SimpleKdcServer();
      kdc.setWorkDir(dir);
      kdc.setKdcRealm(REALM);
      kdc.setKdcHost("127.0.0.1");
      kdc.setKdcTcpPort(port);
      kdc.setAllowUdp(udp);
      if (udp) {
         kdc.setKdcUdpPort(port);
      }
      kdc.getKdcConfig().setString(KdcConfigKey.ENCRYPTION_TYPES, ETYPES);
      kdc.init();
      // The AS requests of KrbAsReq and Krb5LoginModule name their server
      // from a blank prefix and the realm, i.e. "TEST.REALM@TEST.REALM"
      // instead of krbtgt/TEST.REALM (PLAN.md, blank literals). The KDC holds
      // that principal, with the keys of krbtgt so that its tickets serve as
      // TGTs in TGS requests.
      IdentityBackend backend = kdc.getIdentityService();
      KrbIdentity tgs = backend.getIdentity("krbtgt/" + REALM + "@" + REALM);
      KrbIdentity alias = new KrbIdentity(REALM + "@" + REALM);
      alias.addKeys(new ArrayList<>(tgs.getKeys().values()));
      alias.setKeyVersion(tgs.getKeyVersion());
      backend.addIdentity(alias);
      kdc.start();
      writeKrb5Conf();
   }

   static int freePort() throws Exception {
      for (int i = 0; ; i++) {
         try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int p = tcp.getLocalPort();
            try (DatagramSocket u = new DatagramSocket(p, InetAddress.getByName("127.0.0.1"))) {
               return p;
            } catch (Exception e) {
               if (i > 20) {
                  throw e;
               }
            }
         }
      }
   }

   /**
    * Writes dir/krb5.conf for this KDC, with the DES etypes,
    * allow_weak_crypto and the given extra [libdefaults] lines, sets
    * java.security.krb5.conf to it and refreshes Config.
    */
   public File writeKrb5Conf(String... libdefaults) throws Exception {
      File conf = new File(dir, "krb5.conf");
      try (FileWriter w = new FileWriter(conf)) {
         w.write("[libdefaults]\n default_realm = " + REALM + "\n");
         w.write(" default_tkt_enctypes = " + ETYPES + "\n default_tgs_enctypes = " + ETYPES
                 + "\n permitted_enctypes = " + ETYPES + "\n allow_weak_crypto = true\n");
         for (String line : libdefaults) {
            w.write(" " + line + "\n");
         }
         w.write("[realms]\n " + REALM + " = {\n  kdc = 127.0.0.1:" + port + "\n }\n");
      }
      System.setProperty("java.security.krb5.conf", conf.getAbsolutePath());
      Config.refresh();
      return conf;
   }

   /** Creates name@REALM with the password (keys of the DES etypes). */
   public void createPrincipal(String name, String password) throws Exception {
      kdc.createPrincipal(name + "@" + REALM, password);
   }

   /** Writes the keys of name@REALM to dir/name.keytab (slashes as '_'). */
   public File exportKeytab(String name) throws Exception {
      File file = new File(dir, name.replace('/', '_') + ".keytab");
      kdc.exportPrincipal(name + "@" + REALM, file);
      return file;
   }

   /** Stops the KDC and points Config back at the krb5.conf set before. */
   public void stop() throws Exception {
      kdc.stop();
      if (oldConf == null) {
         System.clearProperty("java.security.krb5.conf");
      } else {
         System.setProperty("java.security.krb5.conf", oldConf);
      }
      Config.refresh();
   }

   /**
    * Starts a KDC by hand: args are the work directory, the port, then
    * principal/password pairs; each principal's keytab is exported to the
    * work directory. Runs until killed.
    */
   public static void main(String[] args) throws Exception {
      File dir = new File(args[0]).getAbsoluteFile();
      dir.mkdirs();
      KdcTestSupport kdc = new KdcTestSupport(dir, true, Integer.parseInt(args[1]));
      for (int i = 2; i + 1 < args.length; i += 2) {
         kdc.createPrincipal(args[i], args[i + 1]);
         System.out.println("keytab " + kdc.exportKeytab(args[i]));
      }
      System.out.println("KDC " + REALM + " on 127.0.0.1:" + kdc.port + ", krb5.conf "
                         + new File(dir, "krb5.conf"));
      Thread.currentThread().join();
   }
}
