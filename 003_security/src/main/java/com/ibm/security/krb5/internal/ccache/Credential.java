package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One credential of a credentials cache: a ticket, its session key and
 * what the KDC said about it.
 * @see CacheInputStream
 * @see CacheOutputStream
 */
public class Credential {
    PrincipalName cname;
    PrincipalName serverName;
    Realm realm; // the client's realm
    EncryptionKey key;
    KerberosTime authtime;
    KerberosTime startTime; // null if not set
    KerberosTime endTime;
    KerberosTime renewTill; // null if not set
    boolean isEncInSKey;
    TicketFlags flags;
    HostAddresses caddr; // null if none
    int[] authDataTypes; // authorization data as read from a cache file
    byte[][] authData;
    Ticket ticket;
    Ticket secondTicket; // null if none

    Credential() {
    }

    /**
     * Makes a credential from an AS reply whose encrypted part is decrypted.
     */
    public Credential(ASRep asRep) {
        this(asRep, null);
    }

    /**
     * Makes a credential from a TGS reply whose encrypted part is decrypted.
     * @param secondTicket the additional ticket of the request (user to user), or null
     */
    public Credential(TGSRep tgsRep, Ticket secondTicket) {
        this((KDCRep) tgsRep, secondTicket);
    }

    private Credential(KDCRep rep, Ticket secondTicket) {
        EncKDCRepPart part = rep.encKDCRepPart;
        Ticket ticket = rep.ticket;
        this.cname = rep.cname;
        this.realm = rep.crealm;
        this.serverName = ticket.getServer();
        try {
            this.cname.setRealm(rep.crealm);
            this.serverName.setRealm(ticket.getRealm());
        } catch (RealmException e) {
            // not thrown for a realm that is already a Realm
        }
        this.ticket = ticket;
        this.secondTicket = secondTicket;
        this.isEncInSKey = secondTicket != null;
        this.key = part.key;
        this.flags = part.flags;
        this.authtime = part.authtime;
        this.startTime = part.starttime;
        this.endTime = part.endtime;
        this.renewTill = part.renewTill;
        this.caddr = part.caddr;
    }

    /**
     * @return the start time, or the authentication time if none was set
     */
    public KerberosTime getStartTime() {
        return startTime != null ? startTime : authtime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    public PrincipalName getServicePrincipal() throws RealmException {
        return serverName;
    }

    /**
     * @return the encryption type of the session key
     */
    public int getEType() {
        return key.getEType();
    }

    public TicketFlags getTicketFlags() {
        return flags;
    }

    public HostAddresses getAddresses() {
        return caddr;
    }

    /**
     * @return the in-memory credentials of this cache entry
     */
    public Credentials setKrbCreds() {
        return new Credentials(ticket, cname, serverName, key, flags, authtime,
                               startTime, endTime, renewTill, caddr);
    }
}
