package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;
import com.ibm.security.krb5.internal.ccache.StreamCredentialsCache;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTab2;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;

/**
 * The credentials of a principal in memory: a ticket with its session key
 * and times, and/or the principal's own keys (from a keytab or a password).
 * The static methods get them from a credentials cache, a keytab or the KDC.
 *
 * @see KrbAsRep
 * @see KrbTgsRep
 */
public class Credentials {

   Ticket ticket;
   PrincipalName client;
   PrincipalName server;
   EncryptionKey sessionKey;
   TicketFlags flags;
   KerberosTime authTime;
   KerberosTime startTime;
   KerberosTime endTime;
   KerberosTime renewTill;
   HostAddresses cAddr;
   private EncryptionKey[] serviceKeys;

   public Credentials(Ticket ticket, PrincipalName client, PrincipalName server,
                      EncryptionKey sessionKey, TicketFlags flags,
                      KerberosTime authTime, KerberosTime startTime,
                      KerberosTime endTime, KerberosTime renewTill,
                      HostAddresses cAddr) {
      this.ticket = ticket;
      this.client = client;
      this.server = server;
      this.sessionKey = sessionKey;
      this.flags = flags;
      this.authTime = authTime;
      this.startTime = startTime;
      this.endTime = endTime;
      this.renewTill = renewTill;
      this.cAddr = cAddr;
   }

   /**
    * Makes credentials from the parts of a JAAS KerberosTicket.
    */
   public Credentials(byte[] encoding, String client, String server,
                      byte[] sessionKey, int keyType, boolean[] flags,
                      Date authTime, Date startTime, Date endTime,
                      Date renewTill, InetAddress[] cAddr)
      throws KrbException, IOException {
      this(new Ticket(encoding), new PrincipalName(client), new PrincipalName(server),
           new EncryptionKey(keyType, sessionKey),
           flags == null ? null : new TicketFlags(flags), time(authTime),
           time(startTime), time(endTime), time(renewTill),
           cAddr == null ? null : new HostAddresses(cAddr));
   }

   /**
    * Makes credentials that hold only a principal's keys.
    */
   public Credentials(String principal, EncryptionKey[] keys) throws KrbException {
      this(new PrincipalName(principal), keys);
   }

   public Credentials(PrincipalName principal, EncryptionKey[] keys) {
      client = principal;
      serviceKeys = keys;
   }

   public Credentials(PrincipalName principal, EncryptionKey key) {
      this(principal, new EncryptionKey[] {key});
   }

   private static KerberosTime time(Date date) {
      return date == null ? null : new KerberosTime(date.getTime());
   }

   private static Date date(KerberosTime time) {
      return time == null ? null : time.toDate();
   }

   public PrincipalName getClient() {
      return client;
   }

   public PrincipalName getServer() {
      return server;
   }

   public Ticket getTicket() {
      return ticket;
   }

   public EncryptionKey getSessionKey() {
      return sessionKey;
   }

   public TicketFlags getTicketFlags() {
      return flags;
   }

   public boolean[] getFlags() {
      return flags == null ? null : flags.toBooleanArray();
   }

   public Date getAuthTime() {
      return date(authTime);
   }

   public Date getStartTime() {
      return date(startTime);
   }

   public Date getEndTime() {
      return date(endTime);
   }

   public Date getRenewTill() {
      return date(renewTill);
   }

   public InetAddress[] getClientAddresses() {
      return cAddr == null ? null : cAddr.getInetAddresses();
   }

   /**
    * @return the DER encoding of the ticket, or null if there is none.
    */
   public byte[] getEncoded() {
      try {
         return ticket == null ? null : ticket.asn1Encode();
      } catch (Exception e) {
         if (Krb5Debug.on(Krb5Debug.AS)) {
            new Krb5Debug().out(Krb5Debug.AS, e);
         }
         return null;
      }
   }

   public EncryptionKey[] getServiceKeys() {
      return serviceKeys;
   }

   public void setServiceKeys(EncryptionKey[] keys) {
      serviceKeys = keys;
   }

   /**
    * @return the principal's own key of the encryption type, or null.
    */
   public EncryptionKey getServiceKey(int eType) {
      for (int i = 0; serviceKeys != null && i < serviceKeys.length; i++) {
         if (serviceKeys[i].getEType() == eType) {
            return serviceKeys[i];
         }
      }
      return null;
   }

   /**
    * @return true if the ticket is flagged ok-as-delegate (flag 13).
    */
   public boolean checkDelegate() {
      return flags != null && flags.get(13);
   }

   /**
    * Gets the TGT of the default credentials cache.
    */
   public static Credentials acquireDefaultCreds() {
      return acquireTGTFromCache(null, (String) null);
   }

   /**
    * Gets the TGT of a principal from a credentials cache.
    *
    * @param principal the principal name, or null for the cache's own.
    * @param cache the cache file, or null for the default cache.
    */
   public static Credentials acquireCreds(String principal, String cache)
      throws KrbException {
      return acquireTGTFromCache(principal == null ? null : new PrincipalName(principal), cache);
   }

   /**
    * Gets the TGT of a principal from a credentials cache file.
    *
    * @param principal the principal name, or null for the cache's own.
    * @param cache the cache file, or null for the default cache.
    * @return the credentials, or null if the cache or its TGT is missing.
    */
   public static Credentials acquireTGTFromCache(PrincipalName principal, String cache) {
      FileCredentialsCache ccache = FileCredentialsCache.open(principal, cache);
      Credential tgt = ccache == null ? null : ccache.getTgt();
      return tgt == null ? null : tgt.setKrbCreds();
   }

   /**
    * Gets the TGT of a principal from a credentials cache read off a stream.
    */
   public static Credentials acquireTGTFromCache(PrincipalName principal, InputStream cache)
      throws KrbException, IOException {
      Credential tgt = new StreamCredentialsCache(principal, cache).getTgt();
      return tgt == null ? null : tgt.setKrbCreds();
   }

   /**
    * Gets the credentials of the platform's own cache. This platform has
    * none besides the file cache, so there are none.
    */
   public static Credentials getDefaultNativeCreds() {
      return null;
   }

   /**
    * Gets a service's keys from a keytab file.
    *
    * @param service the service name, or null for the first entry's.
    * @param keyTab the keytab file, or null for the default keytab.
    * @return the keys as credentials, or null if the keytab holds none.
    */
   public static Credentials getServiceCreds(String service, File keyTab)
      throws KrbException {
      KeyTab table = keyTab == null ? KeyTab.getInstance() : KeyTab.getInstance(keyTab);
      if (table == null) {
         return null;
      }
      PrincipalName name = service == null ? null : new PrincipalName(service);
      if (name == null) {
         KeyTabEntry[] entries = table.getEntries();
         if (entries == null || entries.length == 0) {
            return null;
         }
         name = entries[0].getService();
      }
      return keys(name, table.getAllKeys(name));
   }

   /**
    * Gets a service's keys from a keytab read off a stream.
    *
    * @param service the service name, or null for the first entry's.
    */
   public static Credentials getServiceCreds(PrincipalName service, InputStream keyTab)
      throws KrbException, IOException {
      KeyTab2 table = new KeyTab2(keyTab);
      if (service == null) {
         KeyTabEntry[] entries = table.getEntries();
         if (entries == null || entries.length == 0) {
            return null;
         }
         service = entries[0].getService();
      }
      return keys(service, table.getKeys(service));
   }

   private static Credentials keys(PrincipalName name, EncryptionKey[] keys) {
      return keys == null || keys.length == 0 ? null : new Credentials(name, keys);
   }

   /**
    * Gets a ticket for a host-based service with a TGT.
    */
   public static Credentials acquireServiceCreds(String service, Credentials tgt)
      throws KrbException, IOException {
      return acquireServiceCreds(new PrincipalName(service, PrincipalName.KRB_NT_SRV_HST),
                                 tgt, new KDCOptions(), null);
   }

   /**
    * Gets a ticket for a service with a TGT from the KDC of the service's
    * realm (the TGT client's realm if the name has none).
    */
   public static Credentials acquireServiceCreds(PrincipalName service, Credentials tgt,
                                                 KDCOptions options, HostAddresses addresses)
      throws KrbException, IOException {
      if (service.getRealm() == null) {
         service.setRealm(tgt.client.getRealm());
      }
      KrbTgsReq request = new KrbTgsReq(options, tgt, service, null, null, null, null,
                                        addresses, null, null, null);
      request.send();
      return request.getReply(tgt).getCreds();
   }
}
