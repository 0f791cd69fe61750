/*
 * Acquires Kerberos credentials for a GSS-API principal and tracks how long they may be used to
 * initiate or accept security contexts. Constructors call acquireCredentials, which either asks
 * the current Subject for a ticket and keys through privileged actions or uses the static krb5
 * Credentials lookups, depending on GSSManagerImpl.useSubjectCredsOnly(). setLifetimes then caps
 * the requested lifetimes against the ticket's end time, and the lifetime getters count those
 * seconds down from startTime. dispose clears the shared name and credentials state, after which
 * the lifetime getters throw UNAVAILABLE.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Kerberos mechanism credential.
 *
 * <p>
 * Credentials may be used for initiators, acceptors, or both.
 *
 */

class KerberosCredential
        implements GSSCredentialSpi {
    /**
     * Underlying krb5 credentials; set by every constructor and cleared to null by dispose.
     */
    private Credentials credentials = null;
    /**
     * One of the GSSCredential usage constants; the is...Credential checks and the lifetime
     * setters branch on it.
     */
    private int usage = GSSCredential.INITIATE_ONLY;
    /**
     * Lifetimes are seconds counted from startTime, not absolute times; Integer.MAX_VALUE means
     * unlimited.
     */
    private long acceptLifetime = 0L;
    private long initLifetime = 0L;
    /**
     * Seconds since the epoch when the lifetimes were fixed.
     */
    private long startTime = 0L;

    /**
     * Client principal taken from the acquired credentials, so it can differ from the name the
     * caller asked for when that name was null.
     */
    private GSSNameSpi name = null;
    /**
     * Only the five-argument constructor sets this; acquireKeyedCredentials reads it to pick the
     * ticket's server.
     */
    private GSSNameSpi serverName = null;

    private boolean disposed = false;

    private Debug debug = new Debug(null);

    /**
     * A null name lets the acquire methods fall back to the default principal, and zero lifetimes
     * mean "as long as allowed".
     */
    KerberosCredential(int usage)
            throws GSSException {
        this(null, 0, 0, usage);
    }

    public KerberosCredential(GSSNameSpi name, int initLifetime,
                              int acceptLifetime, int usage)
            throws GSSException {
        try {
            // Acquisition must come first because the name and lifetimes are both derived from the
            // credentials it returns.
            credentials = acquireCredentials(name, usage);

            this.name = new KerberosName(credentials.getClient());
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + this.name);

            // Captured before setLifetimes so the expiry check and the later countdown share one
            // reference time.
            startTime = System.currentTimeMillis() / 1000L;

            setLifetimes(usage, initLifetime, acceptLifetime, startTime, credentials);
            this.usage = usage;

            logLifetimes();
        } catch (GSSException e) {
            // GSS exceptions pass through unchanged; only other exceptions get wrapped as FAILURE
            // carrying the original exception text.
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new String[]{e.toString()});
        }
    }

    /**
     * Same flow as the four-argument constructor, plus a server name that steers which ticket the
     * keyed (acceptor) path requests.
     */
    public KerberosCredential(GSSNameSpi name, GSSNameSpi serverName, int initLifetime,
                              int acceptLifetime, int usage)
            throws GSSException {
        try {
            // Must be assigned before acquireCredentials, because acquireKeyedCredentials reads
            // this field during acquisition.
            this.serverName = serverName;

            credentials = acquireCredentials(name, usage);

            this.name = new KerberosName(credentials.getClient());
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + this.name);

            startTime = System.currentTimeMillis() / 1000L;

            setLifetimes(usage, initLifetime, acceptLifetime, startTime, credentials);
            this.usage = usage;

            logLifetimes();
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new String[]{e.toString()});
        }
    }

    /**
     * Leaves usage and startTime intact, so the is...Credential checks still answer after disposal
     * while the lifetime getters throw.
     */
    public void dispose()
            throws GSSException {
        disposed = true;
        name = null;
        credentials = null;
    }

    /**
     * Does not check the disposed flag, so after dispose it simply returns null.
     */
    public GSSNameSpi getName()
            throws GSSException {
        return name;
    }

    /**
     * Returns 0 for a credential that cannot initiate rather than throwing.
     */
    public int getInitLifetime()
            throws GSSException {
        if (disposed) I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decryptString(""));

        if (!isInitiatorCredential()) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
            return 0;
        }

        if (initLifetime == Integer.MAX_VALUE)
            return Integer.MAX_VALUE;

        // For example startTime 1000, initLifetime 3600 and a clock of 2000 give 2600 seconds
        // left; past the end the value is clamped to 0.
        long left = startTime + initLifetime - System.currentTimeMillis() / 1000L;

        if (left < 0L)
            left = 0L;
        return (int) left;
    }

    /**
     * Mirror of getInitLifetime; with a zero accept request acceptLifetime is Integer.MAX_VALUE,
     * so this usually returns that value unchanged.
     */
    public int getAcceptLifetime()
            throws GSSException {
        if (disposed) I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decryptString(""));

        if (!isAcceptorCredential()) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
            return 0;
        }
        if (acceptLifetime == Integer.MAX_VALUE)
            return Integer.MAX_VALUE;

        long left = startTime + acceptLifetime - System.currentTimeMillis() / 1000L;

        if (left < 0L)
            left = 0L;
        return (int) left;
    }

    /**
     * Neither usage check looks at the disposed flag.
     */
    public boolean isInitiatorCredential()
            throws GSSException {
        return (usage == GSSCredential.INITIATE_ONLY) || (usage == GSSCredential.INITIATE_AND_ACCEPT);
    }

    public boolean isAcceptorCredential()
            throws GSSException {
        return (usage == GSSCredential.ACCEPT_ONLY) || (usage == GSSCredential.INITIATE_AND_ACCEPT);
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getKrb5Oid();
    }

    public Provider getProvider() {
        return Krb5MechFactory.getDefaultProvider();
    }

    /**
     * Wraps already-obtained credentials as initiate-only with no requested limit, so the lifetime
     * becomes the ticket's remaining time.
     */
    KerberosCredential(Credentials creds)
            throws GSSException {
        usage = GSSCredential.INITIATE_ONLY;
        startTime = System.currentTimeMillis() / 1000L;

        // Runs before the field is assigned; a null creds makes setLifetimes throw NO_CRED, so no
        // half-built credential escapes.
        setLifetimes(usage, 0L, 0L, startTime, creds);

        credentials = creds;

        name = new KerberosName(credentials.getClient());

        logLifetimes();
    }

    /**
     * time is the ticket's remaining seconds; requested is what the caller asked for, with 0
     * meaning no preference.
     */
    private void setInitLifetime(long time, long requested)
            throws GSSException {
        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + requested + decryptString(""));

        // A zero request takes the full remaining time; negative requests fail with FAILURE.
        if (requested == 0L) {
            initLifetime = time;
        } else if (requested <= 0L) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""));
        } else {
            // Never exceeds the ticket: remaining 4000 with a request of 600 gives 600, while a
            // request of 9000 gives 4000.
            initLifetime = Math.min(time, requested);
        }
    }

    /**
     * Unlike the init side, the ticket time is not used here; a zero request means unlimited and a
     * positive request is kept as given.
     */
    private void setAcceptLifetime(long time, long requested)
            throws GSSException {
        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + requested + decryptString(""));

        if (requested == 0L)
            acceptLifetime = Integer.MAX_VALUE;
        else if (requested <= 0L) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""));
        } else
            acceptLifetime = requested;
    }

    /**
     * Validates that the credentials are present and unexpired, derives the remaining seconds,
     * then dispatches to the per-usage setters.
     */
    private void setLifetimes(int usage, long initreq, long acceptreq, long start, Credentials creds)
            throws GSSException {
        if (creds == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, decryptString(""));
        }

        long time = -1L;

        if (creds.getEndTime() != null) {
            // Ticket end time converted from milliseconds to seconds to match start.
            long expire = creds.getEndTime().getTime() / 1000L;
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + expire + decryptString("") + new Date(expire * 1000L));
            }

            // A ticket ending at or before the start time is rejected as expired.
            if (expire <= start) {
                I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, decryptString(""));
            }

            // Remaining time is measured against a fresh clock reading, so it may be slightly less
            // than expire minus start.
            time = expire - System.currentTimeMillis() / 1000L;

            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + time + decryptString(""));
        } else {
            // no end time on the ticket: assume one day
            time = 86400L;
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + time + decryptString(""));
        }

        // Catches the clock moving past the expiry after the earlier check: expire 1000, start
        // 999, now 1000 gives 0 and fails.
        if (time <= 0L) {
            I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, decryptString(""));
        }

        // Both-ways credentials set both lifetimes from the same remaining time; any other usage
        // value fails with FAILURE.
        if (usage == GSSCredential.INITIATE_ONLY) {
            setInitLifetime(time, initreq);
        } else if (usage == GSSCredential.ACCEPT_ONLY) {
            setAcceptLifetime(time, acceptreq);
        } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
            setInitLifetime(time, initreq);
            setAcceptLifetime(time, acceptreq);
        } else
            I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new Integer[]{new Integer(usage)});
    }

    /**
     * Returns null once dispose has run.
     */
    Credentials getCredentials() {
        return credentials;
    }

    /**
     * Two sources: with Subject-only credentials the ticket and keys come from the caller's
     * Subject, otherwise from the krb5 library's own lookups.
     */
    private Credentials acquireCredentials(GSSNameSpi name, int usage)
            throws GSSException {
        Credentials creds = null;

        if (GSSManagerImpl.useSubjectCredsOnly()) {
            if (usage == GSSCredential.INITIATE_ONLY) {
                creds = acquireTicketCredentials(name);
            } else if (usage == GSSCredential.ACCEPT_ONLY) {
                creds = acquireKeyedCredentials(name);
            } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
                // For both-ways use the acceptor is found first and its client principal names the
                // initiator lookup, so both halves share one principal.
                Credentials acceptorCred =
                        acquireKeyedCredentials(name);
                creds = acquireTicketCredentials(new KerberosName(acceptorCred.getClient()));
                try {
                    // The acceptor's service keys are copied onto the ticket credential, making
                    // one Credentials object serve both roles.
                    creds.setServiceKeys(acceptorCred.getServiceKeys());
                } catch (Exception e) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new String[]{e.toString()});
                }
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new Integer[]{new Integer(usage)});
            }

        } else if (usage == GSSCredential.INITIATE_ONLY) {
            // The library path has the same per-usage branching as the Subject path, including the
            // combined both-ways case.
            creds = acquireInitiatorCredentials(name);
        } else if (usage == GSSCredential.ACCEPT_ONLY) {
            creds = acquireAcceptorCredentials(name);
        } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
            Credentials acceptorCred = acquireAcceptorCredentials(name);
            creds = acquireInitiatorCredentials(new KerberosName(acceptorCred.getClient()));
            try {
                creds.setServiceKeys(acceptorCred.getServiceKeys());
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new String[]{e.toString()});
            }
        } else
            I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new Integer[]{new Integer(usage)});

        return creds;
    }

    /**
     * Finds an initiator ticket by name through the krb5 library, or the default one when no name
     * is given.
     */
    private Credentials acquireInitiatorCredentials(GSSNameSpi name)
            throws GSSException {
        Credentials userCreds = null;
        String nameStr = null;

        try {
            if (name == null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));

                userCreds = Credentials.acquireDefaultCreds();
            } else {
                nameStr = name.toString();

                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + nameStr);

                userCreds = Credentials.acquireCreds(nameStr, null);

                // A returned ticket for a different client than requested is discarded, which then
                // produces NO_CRED below.
                if ((userCreds != null) && (!userCreds.getClient().toString().equals(nameStr))) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + userCreds.getClient().toString());
                    userCreds = null;
                }

            }

        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new String[]{e.toString()});
        }

        // NO_CRED here means nothing suitable was found, whereas exceptions during the lookup
        // become FAILURE.
        if (userCreds == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, decryptString(""), new String[]{nameStr == null ? decryptString("") : nameStr});
        }

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));

        return userCreds;
    }

    /**
     * Looks up service credentials by name; a null name is passed straight through to
     * getServiceCreds.
     */
    private Credentials acquireAcceptorCredentials(GSSNameSpi name)
            throws GSSException {
        Credentials userCreds = null;
        String nameStr = null;
        String displayStr = null;

        try {
            if (name != null) {
                nameStr = name.toString();
            }
            displayStr = nameStr == null ? decryptString("") : new StringBuffer().append(decryptString("")).append(nameStr).toString();

            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + displayStr);

            userCreds = Credentials.getServiceCreds(nameStr, null);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new String[]{e.toString()});
        }

        // A missing acceptor credential is reported as FAILURE, not NO_CRED as on the initiator
        // side.
        if (userCreds == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new String[]{displayStr});
        }

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + displayStr);

        return userCreds;
    }

    private Credentials
    acquireTicketCredentials(GSSNameSpi name)
            throws GSSException {
        Credentials cred = null;
        String client = null;
        String serverStr = null;

        if (name != null) {
            // Only KerberosName instances are accepted because the realm is needed; other name
            // types fail with FAILURE.
            if ((name instanceof KerberosName)) {
                client = name.toString();
                String realm = ((KerberosName) name).getRealm();
                // The server name sent to the ticket lookup is built from the principal's realm,
                // repeated twice.
                serverStr = decryptString("") + realm + "" + realm;
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""));
            }

        }

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + (name == null ? decryptString("") : client));

        KerberosTicket tgt = null;

        try {
            AccessControlContext acc = AccessController.getContext();
            // Runs the Subject lookup with privileges while passing the caller's own access
            // context for it to use.
            tgt = (KerberosTicket) AccessController.doPrivileged(new GetTicketAction(this, acc, client, serverStr));
        } catch (PrivilegedActionException e) {
            // The action is expected to throw only GSSException, so the wrapped exception is cast
            // back and rethrown.
            throw ((GSSException) e.getException());
        }

        if (tgt != null) {
            try {
                // Copies every field of the Subject's KerberosTicket into the mechanism's own
                // Credentials type.
                cred = new Credentials(tgt.getEncoded(), tgt.getClient().getName(), tgt.getServer().getName(), tgt.getSessionKey().getEncoded(), tgt.getSessionKeyType(), tgt.getFlags(), tgt.getAuthTime(), tgt.getStartTime(), tgt.getEndTime(), tgt.getRenewTill(), tgt.getClientAddresses());
            } catch (KrbException e) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, decryptString(""), new String[]{e.toString()});
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, decryptString(""), new String[]{e.toString()});
            }

        }

        // Both a missing ticket and a failed conversion end here with NO_CRED naming the requested
        // client when known.
        if (cred == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, decryptString(""), new String[]{client == null ? decryptString("") : client.toString()});
        }

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));

        return cred;
    }

    /**
     * Builds acceptor credentials from the Subject's keys and, when available, a ticket; either
     * one alone is enough.
     */
    private Credentials acquireKeyedCredentials(GSSNameSpi name)
            throws GSSException {
        Credentials cred = null;
        String client = null;
        String serverStr = null;

        if (name != null) {
            if ((name instanceof KerberosName)) {
                client = name.toString();
                ((KerberosName) name).getRealm();

                // serverStr stays null unless the five-argument constructor supplied a server
                // name.
                if (this.serverName != null) {
                    serverStr = this.serverName.toString();
                }

            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""));
            }

        }

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + (client == null ? decryptString("") : new StringBuffer().append(decryptString("")).append(client).toString()));

        KerberosTicket tgt = null;
        KerberosKey[] keys = null;

        try {
            AccessControlContext acc = AccessController.getContext();
            // Keys are fetched before the ticket; each lookup runs in its own privileged block
            // with the caller's access context.
            keys = (KerberosKey[]) AccessController.doPrivileged(new GetKeysAction(this, acc, client));
        } catch (PrivilegedActionException e) {
            throw ((GSSException) e.getException());
        }

        try {
            AccessControlContext acc = AccessController.getContext();

            tgt = (KerberosTicket) AccessController.doPrivileged(new GetTicketAction(this, acc, client, serverStr));
        } catch (PrivilegedActionException e) {
            throw ((GSSException) e.getException());
        }

        // With a ticket, the credentials come from the ticket and any keys found are attached as
        // service keys.
        if (tgt != null) {
            EncryptionKey[] encryptionKeys = null;

            if (keys != null) {
                encryptionKeys = new EncryptionKey[keys.length];

                for (int i = 0; i < keys.length; i++) {
                    encryptionKeys[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), new Integer(keys[i].getVersionNumber()));
                }
            }

            try {
                cred = new Credentials(tgt.getEncoded(), tgt.getClient().getName(), tgt.getServer().getName(), tgt.getSessionKey().getEncoded(), tgt.getSessionKeyType(), tgt.getFlags(), tgt.getAuthTime(), tgt.getStartTime(), tgt.getEndTime(), tgt.getRenewTill(), tgt.getClientAddresses());
            } catch (KrbException e) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, decryptString(""), new String[]{e.toString()});
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, decryptString(""), new String[]{e.toString()});
            }

            // Without keys the result is a plain ticket credential; attaching keys can still fail
            // with FAILURE.
            if ((cred != null) && (encryptionKeys != null))
                try {
                    cred.setServiceKeys(encryptionKeys);
                } catch (Exception e) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new String[]{e.toString()});
                }
        } else if (keys != null) {
            // Without a ticket, the keys alone form the credential, named after the first key's
            // principal.
            EncryptionKey[] encryptionKeys = new EncryptionKey[keys.length];

            for (int i = 0; i < keys.length; i++) {
                encryptionKeys[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), new Integer(keys[i].getVersionNumber()));
            }
            try {
                cred = new Credentials(keys[0].getPrincipal().getName(), encryptionKeys);
            } catch (KrbException e) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, decryptString(""), new String[]{e.toString()});
            }

        }

        // Reached with null only when neither a ticket nor keys were found.
        if (cred == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, decryptString(""), new String[]{client});
        }

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));

        return cred;
    }

    /**
     * Builds a localized summary of mechanism, name, usage, start time, both lifetimes and the
     * ticket's client and server.
     */
    public String toString() {
        String result = null;
        String mechStr = null;
        String nameStr = null;
        String usageStr = null;
        String startStr = null;
        String initStr = null;
        String acceptStr = null;
        String tktClientStr = null;
        String tktServStr = null;
        try {
            PropertyResource pr = PropertyResource.getGeneralInstance();

            // This resource text is the placeholder substituted for every part that is missing.
            String nStr = pr.getString(decryptString(""));

            mechStr = getMechanism().toString();

            nameStr = name != null ? name.toString() : nStr;

            usageStr = describeUsage(usage);

            SimpleDateFormat df = new SimpleDateFormat();
            // startTime 0 means no start was recorded, so the placeholder is shown instead of a
            // 1970 date.
            startStr = startTime > 0L ? df.format(new Date(startTime * 1000L)) : nStr;

            String inftyStr = pr.getString(decryptString(""));

            // After dispose the lifetime getters throw UNAVAILABLE, which sends the whole method
            // to the fallback text in the catch.
            if (isInitiatorCredential()) {
                int initLT = getInitLifetime();

                if (initLT == Integer.MAX_VALUE) {
                    initStr = inftyStr;
                } else if (initLT > 0) {
                    initStr = pr.getFormattedString(decryptString(""), new Integer[]{new Integer(initLT)});
                } else {
                    initStr = pr.getString(decryptString(""));
                }
            }

            initStr = initStr != null ? initStr : nStr;

            if (isAcceptorCredential()) {
                int acceptLT = getAcceptLifetime();

                if (acceptLT == Integer.MAX_VALUE) {
                    acceptStr = inftyStr;
                } else if (acceptLT > 0) {
                    acceptStr = pr.getFormattedString(decryptString(""), new Integer[]{new Integer(acceptLT)});
                } else {
                    acceptStr = pr.getString(decryptString(""));
                }
            }

            acceptStr = acceptStr != null ? acceptStr : nStr;

            // credentials is null after dispose, leaving the ticket client and server as
            // placeholders.
            if (credentials != null) {
                PrincipalName pn = credentials.getClient();
                if (pn != null) {
                    tktClientStr = pn.toString();
                }

                pn = credentials.getServer();
                if (pn != null) {
                    tktServStr = pn.toString();
                }

            }

            tktClientStr = tktClientStr != null ? tktClientStr : nStr;
            tktServStr = tktServStr != null ? tktServStr : nStr;

            result = pr.getFormattedString(decryptString(""), new String[]{mechStr, nameStr, usageStr, startStr, initStr, acceptStr, tktClientStr, tktServStr});
        } catch (Exception e) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + e.toString());

            // Any failure while formatting yields a fixed fallback string instead of propagating.
            result = decryptString("");
        }

        return result;
    }

    /**
     * Maps a usage constant to a resource key and returns the localized text; an unknown value
     * fails with FAILURE.
     */
    private static String describeUsage(int usage)
            throws GSSException {
        String usageStr = decryptString("");
        switch (usage) {
            case GSSCredential.INITIATE_AND_ACCEPT:
                usageStr = decryptString("");
                break;
            case GSSCredential.INITIATE_ONLY:
                usageStr = decryptString("");
                break;
            case GSSCredential.ACCEPT_ONLY:
                usageStr = decryptString("");
                break;
            default:
                I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""), new Integer[]{new Integer(usage)});
        }

        return PropertyResource.getGeneralInstance().getString(usageStr);
    }

    private void logLifetimes() {
        // Returns early so no strings or Date objects are built when the credential debug category
        // is off.
        if (!debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            return;
        }

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + startTime + decryptString("") + new Date(startTime * 1000L).toString());

        if (usage == GSSCredential.INITIATE_ONLY) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + formatLifetime(initLifetime));
        } else if (usage == GSSCredential.ACCEPT_ONLY) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + formatLifetime(acceptLifetime));
        } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + formatLifetime(initLifetime));

            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + formatLifetime(acceptLifetime));
        }
    }

    /**
     * Integer.MAX_VALUE gets its own text; other values are printed as a number followed by a
     * suffix.
     */
    private String formatLifetime(long lifetime) {
        if (lifetime == Integer.MAX_VALUE) {
            return decryptString("");
        }
        return String.valueOf(lifetime) + decryptString("");
    }

    /**
     * Static accessor that lets other classes in the package write to a given credential's Debug
     * instance.
     */
    static Debug getDebug(KerberosCredential c) {
        return c.debug;
    }

    /**
     * XORs each character with a five-character repeating key; output length always equals input
     * length, and applying it twice returns the input.
     */
    private static String decryptString(java.lang.String str) {
        char[] strArray = str.toCharArray(); // convert to char array
        char key = ' ';
        int length = strArray.length;
        for (int i = 0; i < length; i++) {
            // The key depends only on the position modulo 5, so positions 0, 5, 10 and so on all
            // share the same key.
            switch (i % 5) {
                case 0:
                    key = '|';
                    break;
                case 1:
                    key = 'g';
                    break;
                case 2:
                    key = 'l';
                    break;
                case 3:
                    key = '*';
                    break;
                default:
                    key = 'Y';
                    break;
            }
            strArray[i] = (char) (strArray[i] ^ key); // decrypt char
        }
        return new java.lang.String(strArray); // convert to String and return
    }
}
