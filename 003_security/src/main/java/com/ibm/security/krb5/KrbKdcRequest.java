package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Base of the requests sent to a KDC (RFC 4120 section 7.2): sends the
 * encoded request to the KDCs that the configuration lists for a realm,
 * over UDP, or over TCP with a 4-byte length prefix when the request is
 * longer than <code>udp_preference_limit</code> or the KDC answers
 * KRB_ERR_RESPONSE_TOO_BIG, and keeps the reply.
 */
public class KrbKdcRequest {

   /** the KDC port when the configuration names none */
   static final int KDC_PORT = 88;
   /** KRB_ERR_RESPONSE_TOO_BIG */
   static final int RESPONSE_TOO_BIG = 52;
   /** MIT's default for udp_preference_limit */
   static final int UDP_LIMIT = 1465;
   static final int TIMEOUT = 30000;

   /** the encoded request */
   protected byte[] outgoingBytes;
   /** the encoded reply of the KDC */
   protected byte[] incomingBytes;

   /**
    * Sends the request to a KDC of the realm, trying each KDC in turn, and
    * keeps the first reply.
    *
    * @param realm the realm, or null for the default realm.
    * @return the KDC that answered, as <code>host[:port]</code>.
    * @exception KrbException if no KDC is known for the realm.
    * @exception IOException if no KDC answered.
    */
   public String sendToRealm(String realm) throws IOException, KrbException {
      Config config = Config.getInstance();
      if (realm == null) {
         realm = config.getDefaultRealm();
      }
      String kdcList = realm == null ? null : config.getKDCList(realm);
      if (kdcList == null || kdcList.trim().length() == 0) {
         throw new KrbException(Krb5.KRB_ERR_GENERIC, "no KDC for realm " + realm, true);
      }
      int limit = config.getDefaultIntValue("udp_preference_limit", "libdefaults");
      if (limit <= 0) {
         limit = UDP_LIMIT;
      }
      boolean useTcp = outgoingBytes.length > limit;
      IOException lastException = null;
      for (StringTokenizer st = new StringTokenizer(kdcList); st.hasMoreTokens();) {
         String kdc = st.nextToken();
         try {
            incomingBytes = send(kdc, outgoingBytes, useTcp);
            if (!useTcp && isResponseTooBig(incomingBytes)) {
               incomingBytes = send(kdc, outgoingBytes, true);
            }
            return kdc;
         } catch (IOException e) {
            lastException = e;
         }
      }
      throw lastException;
   }

   private static boolean isResponseTooBig(byte[] reply) throws IOException {
      // KRB-ERROR is [APPLICATION 30]
      if (reply.length == 0 || reply[0] != 0x7e) {
         return false;
      }
      try {
         return new KRBError(new DerValue(reply)).errorCode == RESPONSE_TOO_BIG;
      } catch (KrbException e) {
         return false;
      }
   }

   /**
    * Sends a message to one KDC and returns its reply.
    *
    * @param kdc <code>host</code> or <code>host:port</code>.
    */
   static byte[] send(String kdc, byte[] msg, boolean useTcp) throws IOException {
      String host = kdc;
      int port = KDC_PORT;
      int colon = kdc.lastIndexOf(':');
      if (colon > 0) {
         host = kdc.substring(0, colon);
         port = Integer.parseInt(kdc.substring(colon + 1));
      }
      InetSocketAddress address = new InetSocketAddress(host, port);
      if (useTcp) {
         Socket socket = new Socket();
         try {
            socket.connect(address, TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(msg.length);
            out.write(msg);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readInt();
            if (length < 0) {
               throw new IOException("bad KDC reply length " + length);
            }
            byte[] reply = new byte[length];
            in.readFully(reply);
            return reply;
         } finally {
            socket.close();
         }
      }
      DatagramSocket socket = new DatagramSocket();
      try {
         socket.setSoTimeout(TIMEOUT);
         socket.send(new DatagramPacket(msg, msg.length, address));
         DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
         socket.receive(packet);
         byte[] reply = new byte[packet.getLength()];
         System.arraycopy(packet.getData(), 0, reply, 0, reply.length);
         return reply;
      } finally {
         socket.close();
      }
   }
}
