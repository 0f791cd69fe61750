/*
 * Runs one side of a Kerberos V5 GSS-API security context. The initiator builds an AP-REQ token
 * that can carry delegated credentials and a request for mutual authentication, and then checks
 * the acceptor's AP-REP if one is expected. The acceptor decrypts the ticket and authenticator,
 * checks them against the clock, the ticket flags, the addresses and a shared replay cache, and
 * may answer with an AP-REP or a KRB-ERROR token. The state field moves from STATE_INIT to
 * STATE_WAIT_REPLY or STATE_ESTABLISHED; once protReady is set, wrap, getMIC and most unwrap
 * variants work with the key from getActiveKey and number their tokens from the two sequence
 * counters. Option setters must run on the initiator before the first token, and dispose drops
 * keys and credentials, after which state getters report false or zero and name getters throw
 * NO_CONTEXT.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.EncAPRepPart;
import com.ibm.security.krb5.internal.EncKrbCredPart;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbCredInfo;
import com.ibm.security.krb5.internal.LocalSeqNumber;
import com.ibm.security.krb5.internal.ServiceName;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.DelegationPermission;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The constructor used fixes the role. The three-argument form makes an initiator, the credential
 * forms make an acceptor, and the byte-array form always fails. All establishment and protection
 * state is held in instance fields, so one instance follows a single exchange with one peer from
 * the first token to dispose.
 */
class Krb5Context implements GSSContextSpi {
    /**
     * Local credential. The initiator draws its ticket-granting credentials from it. The acceptor
     * reads its name to match incoming tickets and asks it for service keys by encryption type.
     */
    private KerberosCredential credentials = null;

    /**
     * Acceptor only: credential rebuilt in processApReq from the initiator's KRB-CRED.
     * getDelegCred returns it once the context is established.
     */
    private KerberosCredential delegatedCreds = null;

    /**
     * Peer that the initiator targets. Its string form names the service ticket to acquire and the
     * service permission to check. It stays null on the acceptor side.
     */
    private KerberosName targetName = null;

    /**
     * Set by the acceptor from the client name inside the decrypted ticket. A later AP-REQ on the
     * same context must carry the same client or it is rejected.
     */
    private KerberosName sourceName = null;

    /**
     * Acceptor only: the key under which the decrypted ticket bytes are handed to AuthZInfo. It is
     * null when the single-argument acceptor constructor was used.
     */
    private GSSContext gssContext = null;

    /**
     * Context lifetime in seconds, as computed by computeLifetime. getLifetime and
     * remainingLifetime treat Integer.MAX_VALUE as never counting down.
     */
    private int lifetime = -1;

    /**
     * Creation time in whole epoch seconds. The remaining lifetime is measured from here, not from
     * the moment of establishment.
     */
    private long startTime = 0;

    /**
     * Channel binding set by the application. The acceptor compares it with the bytes in the
     * initiator's checksum, and verifyAuthenticator checks its address against the ticket's client
     * addresses.
     */
    private ChannelBinding2 channelBinding = null;

    /**
     * True only for contexts built by the initiator constructor. getActiveKey and the token
     * factories use it to choose the key order and the token direction.
     */
    private boolean initiator = true;

    /**
     * Set only when establishment finishes on this side. Until then checkEstablished refuses every
     * per-message call that goes through it.
     */
    private boolean protReady = false;

    /**
     * Tells whether an AP-REP round trip is in play. The initiator copies it from ctxFlags, and
     * the acceptor reads it from the MUTUAL_REQUIRED option of the AP-REQ. acceptToken also uses
     * it to decide between replying with a KRB-ERROR token and throwing.
     */
    private boolean mutualAuth = false;

    private boolean unusedFlag = false;

    /**
     * Not reassigned in this class; isTransferable returns it while the context is not disposed.
     */
    private boolean transferable = false;

    /**
     * STATE_INIT lasts until the first token. The initiator then waits in STATE_WAIT_REPLY while
     * an AP-REP is expected, and both sides end in STATE_ESTABLISHED.
     */
    private final int STATE_INIT = 0;

    private final int STATE_WAIT_REPLY = 1;

    private final int STATE_ESTABLISHED = 2;

    private int state = STATE_INIT;

    /**
     * Bit set built from the flag constants below. The initiator fills it with the request methods
     * and sends it inside the AP-REQ checksum. The acceptor replaces it wholesale with the flags
     * parsed from that checksum.
     */
    private int ctxFlags = 0;

    /**
     * Bit values of ctxFlags. Each request method sets or clears one of these bits, and each state
     * getter tests one with a mask.
     */
    private static final int CRED_DELEG_FLAG = 0x01;

    private static final int MUTUAL_AUTH_FLAG = 0x02;

    private static final int REPLAY_DET_FLAG = 0x04;

    private static final int SEQUENCE_DET_FLAG = 0x08;

    private static final int CONF_FLAG = 0x10;

    private static final int INTEG_FLAG = 0x20;

    private static final int FLAG_4096 = 0x1000;

    private static final int FLAG_8192 = 0x2000;

    private static final int FLAG_16384 = 0x4000;

    /**
     * Not reassigned in this class, so the request methods and setChannelBinding are gated only by
     * disposal, role and state.
     */
    private boolean optionsMutable = true;

    /**
     * Session key of the service ticket. The initiator takes it from the acquired service
     * credentials and the acceptor from the decrypted ticket. It encrypts the authenticator and
     * the AP-REP part, and it is the last choice in getActiveKey.
     */
    private EncryptionKey sessionKey = null;

    /**
     * Sub-key chosen by this side. The initiator generates one in buildInitToken when none is set
     * and sends it in the authenticator.
     */
    private EncryptionKey localSubKey = null;

    /**
     * Sub-key received from the peer. The acceptor reads it from the authenticator and the
     * initiator reads it from the AP-REP, which echoes the initiator's own sub-key.
     */
    private EncryptionKey peerSubKey = null;

    /**
     * localSeqNumber numbers outgoing wrap and MIC tokens, and each token uses up one value.
     * peerSeqNumber is the next number expected from the peer; it stays null when the peer sent
     * none, and sequence checking is then skipped.
     */
    private LocalSeqNumber localSeqNumber, peerSeqNumber;

    /**
     * Initiator's AP-REQ token, kept so that its authenticator timestamps can be compared with the
     * AP-REP.
     */
    private KerberosToken apToken = null;

    /**
     * Acceptor's replay cache, looked up by acceptor name so that contexts for the same service
     * use the same instance. verifyAuthenticator locks on it.
     */
    private AuthenticatorReplayCache replayCache = null;

    /**
     * Initiator's ticket for the target and the ticket-granting credentials it came from.
     * Delegation needs both.
     */
    private Credentials serviceCreds = null, tgtCreds = null;

    private static Debug debug = new Debug();

    /**
     * Set by dispose. Most public methods test it first and then fail with NO_CONTEXT or report
     * false.
     */
    private boolean disposed = false;

    /**
     * Create a context on the initiate side.
     */
    public Krb5Context(KerberosName peer, KerberosCredential myCreds, int lifetime)
            throws GSSException {
        // A null credential means the default identity, acquired here for initiation only with the
        // requested lifetime. A supplied credential must have a name and must allow initiation.
        if (myCreds == null) {
            myCreds = new KerberosCredential(null, lifetime, lifetime,
                    GSSCredential.INITIATE_ONLY);
        } else {
            if (myCreds.getName() == null) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0,
                        decodeLiteral(""));
            }
            if (!myCreds.isInitiatorCredential()) {
                I18NException.throwGSSException(
                        GSSException.NO_CRED,
                        0,
                        decodeLiteral(""));
            }
        }

        // The credential's remaining initiation lifetime caps the context. A value of zero or less
        // means it has already expired.
        int myLifetime = myCreds.getInitLifetime();
        if (myLifetime <= 0) {
            I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED,
                    0, decodeLiteral(""));
        }

        startTime = System.currentTimeMillis() / 1000;
        // Example: a request for 3600 s with 600 s left on the credential gives 600. A request of
        // 0 also gives the credential's 600.
        this.lifetime = computeLifetime(lifetime, myLifetime);
        credentials = myCreds;
        targetName = peer;
        initiator = true;
        state = STATE_INIT;
    }

    /**
     * Create a context on the receive side.
     */
    public Krb5Context(KerberosCredential myCreds) throws GSSException {
        // Delegates with no GSSContext, so decrypted ticket data is never published to AuthZInfo
        // for this context.
        this(myCreds, null);
    }

    /**
     * Create a context on the receive side.
     */
    public Krb5Context(KerberosCredential myCreds, GSSContext gssContext)
            throws GSSException {
        // Kept only as the AuthZInfo key in processApReq.
        this.gssContext = gssContext;
        // A null credential means the default acceptor identity, acquired for accepting only. A
        // supplied credential must be named and must allow accepting.
        if (myCreds == null) {
            myCreds = new KerberosCredential(GSSCredential.ACCEPT_ONLY);
        } else {
            if (myCreds.getName() == null) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0,
                        decodeLiteral(""));
            }
            if (!myCreds.isAcceptorCredential()) {
                I18NException.throwGSSException(
                        GSSException.NO_CRED,
                        0,
                        decodeLiteral(""));
            }
        }

        int myLifetime = myCreds.getAcceptLifetime();
        if (myLifetime <= 0) {
            I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED,
                    0, decodeLiteral(""));
        }

        startTime = System.currentTimeMillis() / 1000;
        // Passing 0 makes computeLifetime return the credential's accept lifetime unchanged; for
        // example, 28800 s stays 28800 s.
        lifetime = computeLifetime(0, myLifetime);
        credentials = myCreds;
        initiator = false;
        state = STATE_INIT;
    }

    /**
     * Create a context by importContext.
     */
    public Krb5Context(byte[] interProcessToken) throws GSSException {
        // Importing a serialized context is always refused with UNAVAILABLE, which matches export.
        I18NException.throwGSSException(
                GSSException.UNAVAILABLE,
                0,
                decodeLiteral(""));
    }

    /**
     * Initiate context establishment.
     */
    private byte[] buildInitToken(byte[] inToken, int start, int end)
            throws GSSException {

        // Disposal is checked before role and state, so a disposed context reports NO_CONTEXT
        // whatever its role. An acceptor is refused because only the initiator produces AP-REQ
        // tokens here.
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                    decodeLiteral(""));
            return null;
        }

        /*
         * Check role of this context
         */
        if (!initiator) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    decodeLiteral(""));
            return null;
        }

        // First call: acquire the service ticket, pick a sub-key, optionally delegate, and emit
        // the AP-REQ. Later calls only process the acceptor's reply.
        if (state == STATE_INIT) {
            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));

            String server = targetName.toString();
            // The permission to initiate to the target is checked before any ticket is requested,
            // so a refused caller triggers no ticket acquisition.
            checkServicePermission(server, decodeLiteral("")); // Check access
            try {
                // Ticket-granting credentials from the local credential. They are reused below for
                // the service ticket and for delegation.
                tgtCreds = credentials.getCredentials();
                debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                        + server);

                try {
                    /*
                     * Check if this context was established with JAAS Subject
                     */
                    try {
                        // In Subject-only mode an existing service ticket for this client and
                        // target is tried first. A missing ticket, or any exception, falls through
                        // to acquireServiceCreds below.
                        if (GSSManagerImpl.useSubjectCredsOnly()) {
                            serviceCreds = new KerberosCredential(credentials.getName(), targetName,
                                    lifetime, lifetime, GSSCredential.ACCEPT_ONLY).getCredentials();
                            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                            if (serviceCreds.getTicket() == null) {
                                serviceCreds = null;
                            }
                        }
                    } catch (Exception e1) {
                        debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("") + e1 + decodeLiteral(""));
                        serviceCreds = null;
                    }

                    if (serviceCreds == null) {
                        // Acquires a service ticket for the target by presenting the
                        // ticket-granting credentials.
                        serviceCreds = Credentials.acquireServiceCreds(server, tgtCreds);
                    }

                    // This key later encrypts the authenticator and decrypts the AP-REP, and its
                    // encryption type decides the sub-key type.
                    sessionKey = serviceCreds.getSessionKey();

                    // In Subject-only mode the acquired ticket and its service keys are also
                    // recorded in the caller's Subject when it is writable. A read-only or absent
                    // Subject is only logged.
                    if (GSSManagerImpl.useSubjectCredsOnly()) {

                        // Store the service ticket and keys in the current Subject, if writable.
                        AccessControlContext context = AccessController.getContext();
                        // The Subject is fetched inside doPrivileged, using the caller's access
                        // control context captured just before.
                        Subject subject = (Subject) AccessController.doPrivileged(new GetSubjectAction(this, context));

                        if (subject != null && subject.isReadOnly() == false) {
                            KerberosTicket ticket = new KerberosTicket(serviceCreds.getEncoded(),
                                    new KerberosPrincipal(serviceCreds.getClient().toString()),
                                    new KerberosPrincipal(serviceCreds.getServer().toString()), sessionKey.getBytes(), sessionKey.getEType(),
                                    serviceCreds.getFlags(), serviceCreds.getAuthTime(), serviceCreds.getStartTime(), serviceCreds.getEndTime(),
                                    serviceCreds.getRenewTill(), serviceCreds.getClientAddresses());

                            // Each service key becomes a KerberosKey for the client principal; a
                            // missing key version number is stored as 0.
                            EncryptionKey[] keys = serviceCreds.getServiceKeys();
                            KerberosKey[] kerberosKeys = null;

                            if (keys != null) {
                                kerberosKeys = new KerberosKey[keys.length];

                                for (int i = 0; i < keys.length; i++) {
                                    Integer kvno = keys[i].getKeyVersionNumber();
                                    kerberosKeys[i] = new KerberosKey(new KerberosPrincipal(serviceCreds.getClient().toString()), keys[i].getBytes(), keys[i].getEType(),
                                            ((kvno != null) ? kvno.intValue() : 0));
                                }
                            }

                            // The ticket is added under privilege, and the keys then go into the
                            // Subject's private credential set.
                            AccessController.doPrivileged(new AddTicketAction(this, subject, ticket));

                            if (kerberosKeys != null) {

                                if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("") + kerberosKeys.length + decodeLiteral(""));
                                }

                                int count = 0;
                                Set set = subject.getPrivateCredentials();

                                // Set.add returns false for a key that is already present, so
                                // duplicates are logged and only new keys are counted. For
                                // example, three keys with one already stored give a count of 2.
                                for (int i = 0; i < kerberosKeys.length; i++) {
                                    if (!set.add(kerberosKeys[i])) {
                                        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                                                    + EncryptedData.encTypeToString(kerberosKeys[i].getKeyType())
                                                    + decodeLiteral(""));
                                        }
                                    } else {
                                        count++;

                                        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                                                    + EncryptedData.encTypeToString(kerberosKeys[i].getKeyType()));
                                        }
                                    }
                                }

                                if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("") + count + decodeLiteral(""));
                                }
                            }

                            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));

                        } else {
                            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                        }
                    }

                } catch (Exception e2) {
                    // Any failure while obtaining the ticket or updating the Subject,
                    // GSSExceptions included, ends establishment here. The generic exception
                    // thrown carries the cause's text.
                    e2.printStackTrace();
                    I18NException.throwException(decodeLiteral(""),
                            new String[] { e2.toString() });
                }
                debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                        + EncryptedData.encTypeToString(sessionKey.getEType()));

                /*
                 * Generate the sub-session key here to be put in the
                 * authenticator, if the application has not already done it.
                 */
                if (localSubKey == null) {
                    // The sub-key must exist before delegateCreds runs, because buildKrbCred
                    // encrypts the KRB-CRED with getActiveKey(), and on the initiator that prefers
                    // localSubKey. A sub-key that is already set is kept.
                    localSubKey = generateSubKey(sessionKey);
                }

                /*
                 * Create a delegated credential.
                 */
                KRBCred delegatedCreds = null;
                // Delegation is tried only when it was requested. delegateCreds may clear
                // CRED_DELEG_FLAG and return null, and the cleared ctxFlags is what goes into the
                // token below.
                if (getCredDelegState()) {
                    checkDelegationPermission(targetName); // Check access
                    delegatedCreds = delegateCreds(targetName, tgtCreds, serviceCreds);
                }

                /*
                 * Build AP-REQ from the service credentials
                 */
                APOptions apOptions = new APOptions();
                // Mutual authentication follows the requested flag, and option bit 2 tells the
                // acceptor to answer with an AP-REP.
                mutualAuth = getMutualAuthState();
                if (mutualAuth) {
                    // mutual-required
                    apOptions.set(2, true);
                }

                // Starting number for this side's wrap and MIC tokens. Its current value also goes
                // into the authenticator, so the acceptor can expect it.
                localSeqNumber = new LocalSeqNumber();
                initLocalSeqNumber(localSeqNumber);

                // Mode 1 builds an outgoing token from the service ticket, the starting sequence
                // number, the channel binding, the context flags, the optional KRB-CRED and the
                // sub-key.
                apToken = new KerberosToken(1, apOptions, serviceCreds,
                        localSeqNumber.current(), channelBinding, ctxFlags, delegatedCreds,
                        localSubKey);

                /*
                 * Finish the processing of AP-REQ for mutual authentication
                 */
                state = STATE_WAIT_REPLY;

                /*
                 * Finish the processing of AP-REQ for single authentication
                 */
                if (!mutualAuth) {
                    // Without mutual authentication the single AP-REQ finishes establishment at
                    // once, so the caller receives the token and an established context together.
                    protReady = true;
                    state = STATE_ESTABLISHED;
                }

                return apToken.encode(); // Return KRB_AP_REQ with optional KRB_CRED
            } catch (GSSException e1) {
                // GSSExceptions pass through untouched so their major codes survive. Kerberos
                // errors keep their return code as the minor status, and anything else becomes
                // FAILURE with minor status 0.
                throw e1;
            } catch (KrbException e3) {
                I18NException.throwGSSException(GSSException.FAILURE,
                        e3.returnCode(), decodeLiteral(""),
                        new String[] { e3.toString() });
            } catch (Exception e4) {
                I18NException.throwGSSException(GSSException.FAILURE,
                        0, decodeLiteral(""),
                        new String[] { e4.toString() });
            }
            return null;
        } else {
            /*
             * Check if waiting for acceptor's reply
             */
            if (state == STATE_WAIT_REPLY && getMutualAuthState()) {
                // Input is read here only when a mutual-auth context is waiting for a reply. In
                // every other state, including already established, the method returns null
                // without looking at the token.
                try {
                    // Mode 2 parses the received bytes between start and end. The result is either
                    // an AP-REP or a KRB-ERROR, and anything else is rejected below.
                    KerberosToken kt = (KerberosToken) new KerberosToken(2,
                            inToken, start, end).decode();

                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));

                    byte[] rep;
                    int type = kt.getTokenKind();

                    if (type == KerberosToken.kindApRep) {
                        debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                        APRep reply = kt.getApRep();

                        /*
                         * Decrypt EncAPRepPart
                         */
                        rep = null;
                        // Key usage 12 is the Kerberos usage for the AP-REP encrypted part under
                        // the session key. For DES types the decrypted bytes also pass through
                        // reset, as in every DES branch of this class.
                        if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                            rep = reply.encPart.decrypt(sessionKey, 12);
                            rep = reply.encPart.reset(rep, true);
                        } else {
                            rep = reply.encPart.decrypt(sessionKey, 12);
                        }

                        debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                        EncAPRepPart repPart = new EncAPRepPart(rep);

                        /*
                         * Verify EncAPRepPart
                         */
                        if (apToken != null) {
                            Authenticator auth = apToken.getAuthenticator();
                            // The AP-REP must echo the authenticator's time and microseconds. A
                            // mismatch throws before any reply data is stored.
                            verifyApRepPart(auth, repPart);
                            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));

                            /*
                             * Store acceptor's sequence number from AP-REP
                             */
                            if (repPart.getSeqNumber() != null) {
                                // The acceptor's starting number becomes the expected number for
                                // its incoming tokens. Without it, peerSeqNumber stays null and
                                // sequence checks are skipped.
                                peerSeqNumber = new LocalSeqNumber(repPart.getSeqNumber());
                                debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                                        + repPart.getSeqNumber());
                            } else {
                                debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                            }

                            /*
                             * Store acceptor's sub-session key
                             */
                            peerSubKey = repPart.getSubKey();
                        } else {
                            I18NException.throwGSSException(GSSException.FAILURE,
                                    0, decodeLiteral(""));
                        }

                        // Protection services open only after a verified AP-REP.
                        protReady = true;
                        state = STATE_ESTABLISHED;

                    } else if (type == KerberosToken.kindKrbError) {
                        // A KRB-ERROR from the acceptor becomes a FAILURE whose minor status is
                        // the Kerberos error code. The message names the server, its realm and the
                        // optional error text.
                        KRBError err = kt.getKrbError();
                        String errStr = null;
                        PropertyResource util = PropertyResource
                                .getExceptionInstance();
                        if (err.eText != null) {
                            errStr = util
                                    .getFormattedString(
                                            decodeLiteral(""),
                                            new Object[] {
                                                    err.sname,
                                                    err.realm,
                                                    new Integer(err.errorCode),
                                                    err.eText });
                        } else {
                            errStr = util.getFormattedString(decodeLiteral(""),
                                    new Object[] { err.sname, err.realm,
                                            new Integer(err.errorCode) });
                        }
                        debug.out(Debug.OPTS_CAT_CONTEXT, errStr);
                        I18NException.throwGSSException(GSSException.FAILURE,
                                err.errorCode, errStr, true);
                    } else {
                        // Any other token kind is reported as DEFECTIVE_TOKEN together with its
                        // numeric kind.
                        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                0, decodeLiteral(""), new Integer[] { new Integer(type) });
                    }

                    /*
                     * Done processing KRB_AP_REP message.
                     */
                    // No output now
                    return null;

                } catch (GSSException e2) {
                    throw e2;
                } catch (KrbException e3) {
                    I18NException.throwGSSException(GSSException.FAILURE,
                            e3.returnCode(), decodeLiteral(""),
                            new String[] { e3.toString() });
                } catch (Exception e4) {
                    I18NException.throwGSSException(GSSException.FAILURE,
                            0, decodeLiteral(""),
                            new String[] { e4.toString() });
                }
            }
            return null;
        }
    }

    /**
     * Initialize context establishment.
     */
    public byte[] initSecContext(InputStream is, int mechTokenSize) throws GSSException {
        // On the first call, or with a null stream or a zero size, buildInitToken starts without
        // input. Otherwise exactly mechTokenSize bytes are read and passed on as the acceptor's
        // reply.
        if (state == STATE_INIT || is == null || mechTokenSize == 0) {
            // Start with no input token.
            return buildInitToken(null, 0, 0);
        } else {
            try {
                // A short stream fails here with DEFECTIVE_TOKEN instead of passing a truncated
                // token on.
                byte[] inTokenBytes = readToken(is, mechTokenSize);
                debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                        + inTokenBytes.length + decodeLiteral(""));
                debug.out(Debug.OPTS_CAT_CONTEXT, inTokenBytes);
                return buildInitToken(inTokenBytes, 0, mechTokenSize);
            } catch (GSSException e1) {
                throw e1;
            } catch (Exception e2) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        decodeLiteral(""),
                        new String[] { e2.toString() });
            }
        }
        return null;
    }

    /**
     * Accept context establishment.
     */
    private byte[] acceptToken(byte[] inTokenBytes, int start, int end) throws GSSException {
        // Same order as on the initiator side: disposal first, then the role, since only an
        // acceptor consumes AP-REQ tokens.
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                    decodeLiteral(""));
            return null;
        }

        /*
         * Check role of this context
         */
        if (initiator) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    decodeLiteral(""));
            return null;
        }

        try {
            // First token only: check the permission to accept, attach the replay cache shared
            // under this acceptor's name, and choose this side's starting sequence number, which
            // the AP-REP will carry.
            if (state == STATE_INIT) {
                String acceptor = credentials.getName().toString();
                checkServicePermission(acceptor, decodeLiteral(""));
                /*
                 * Initialize the replay detection cache
                 */
                replayCache = AuthenticatorReplayCache.getInstance(acceptor);

                localSeqNumber = new LocalSeqNumber();
                initLocalSeqNumber(localSeqNumber);
            }

            // The token is parsed after the one-time setup, so the replay cache exists by the time
            // processApReq verifies the authenticator.
            KerberosToken kt = (KerberosToken) new KerberosToken(2, inTokenBytes,
                    start, end).decode();

            /*
             * Process the AP-REQ from the peer
             */
            byte[] outBytes = null;
            try {
                // processApReq returns the encoded AP-REP when mutual authentication was
                // requested, and null otherwise.
                outBytes = processApReq(kt);
            } catch (GSSException e2) {
                /*
                 * Reply with a KRB-ERROR token when mutual authentication
                 * was requested; otherwise rethrow.
                 */
                if (mutualAuth) {
                    // mutualAuth is set only once processApReq has read the AP-REQ options, so
                    // failures before that point are thrown. Later failures with mutual
                    // authentication requested are answered with a KRB-ERROR naming this acceptor,
                    // whose error code is the GSS minor code. The method then returns without
                    // marking the context established.
                    try {
                        debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                                + e2.getMajor() + decodeLiteral("") + e2.getMinor() + "\n" + e2.toString());

                        KerberosName kName = (KerberosName) credentials.getName();
                        PrincipalName sName = kName.getPrincipal();
                        Realm realm = new Realm(kName.getRealm());
                        KerberosTime kTime = new KerberosTime(true);
                        // The error time is now, and the microsecond field comes from the same
                        // timestamp.
                        KRBError krbErr = new KRBError(null, null, null, kTime,
                                new Integer(kTime.getMicroSeconds()), e2.getMinor(), null, null, realm, sName, e2.getMessage(), null);

                        return new KerberosToken(1, krbErr).encode();

                    } catch (Exception e1) {
                        I18NException.throwException(decodeLiteral(""),
                                new String[] { e2.toString() });
                    }
                } else {
                    throw e2;
                }
            }

            // Reaching this point means the AP-REQ passed every check, so the acceptor is
            // established after one token whether or not an AP-REP is returned.
            protReady = true;
            state = STATE_ESTABLISHED;
            return outBytes;

        } catch (GSSException e2) {
            throw e2;
        } catch (Exception e1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { e1.toString() });
        }
        return null;
    }

    /**
     * Accept context establishment.
     */
    public byte[] acceptSecContext(InputStream is, int mechTokenSize) throws GSSException {
        try {
            // Reads exactly mechTokenSize bytes. A negative size, a short stream or a read error
            // ends in a GSSException.
            return acceptToken(readToken(is, mechTokenSize), 0, mechTokenSize);
        } catch (GSSException e1) {
            throw e1;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""), new String[] { decodeLiteral(""),
                            e2.toString() });
        }
        return null;
    }

    /**
     * Check if context is established.
     */
    public boolean isEstablished() {
        if (!disposed) {
            return state == STATE_ESTABLISHED;
        }
        return false;
    }

    /**
     * Invalidate context.
     */
    public void dispose() throws GSSException {
        // Only references are dropped here. ctxFlags, state and the sequence counters remain, but
        // the getters hide them behind the disposed test.
        disposed = true;
        credentials = null;
        tgtCreds = null;
        delegatedCreds = null;
        serviceCreds = null;
        channelBinding = null;
        targetName = null;
        apToken = null;
        sessionKey = null;
        localSubKey = null;
        peerSubKey = null;
        replayCache = null;
    }

    /**
     * Get wrap size limit.
     */
    public int getWrapSizeLimit(int required_qop, boolean confReq, int maxTokenSize)
            throws GSSException {
        // Returns a fixed 40, whatever the QOP, confidentiality request or maximum token size.
        return 40;
    }

    /**
     * Wrap data read from a stream using the active key.
     * @param mesg Message to be wrapped
     * @param os Output stream to collect the wrapped message
     * @param msgProp Input, output message properties
     */
    public void wrap(InputStream mesg, OutputStream os, MessageProp msgProp)
            throws GSSException {
        try {
            // The whole input stream is buffered in memory before wrapping. The token is written
            // only if an output stream was given.
            byte[] bytes = readAll(mesg);
            byte[] wrappedMsg = wrap(bytes, 0, bytes.length, msgProp);
            if (os != null) {
                os.write(wrappedMsg);
                os.flush();
            }
        } catch (GSSException e1) {
            throw e1;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { decodeLiteral(""),
                            e2.toString() });
        }
    }

    /**
     * Wrap data using the active key.
     * @param inBuf  Buffer containing message to be wrapped
     * @param start Start offset in buffer for message
     * @param len Length of message in buffer
     * @param msgProp Input, output message properties
     */
    public byte[] wrap(byte[] inBuf, int start, int len, MessageProp msgProp)
            throws GSSException {

        // Refuses disposed, unestablished or expired contexts before any key is touched.
        checkEstablished();

        // A null msgProp is rejected, because the token needs the QOP and privacy settings it
        // carries.
        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""));
        }

        try {

            /*
             * Create a WrapToken and return its encoding.
             */
            EncryptionKey key = getActiveKey();
            // Each wrap uses up the next local sequence number, a counter shared with getMIC. The
            // role flag and the role-based key order of getActiveKey make the token readable by
            // the peer's unwrap.
            return WrapToken.create(1, inBuf, start,
                    len, msgProp, localSeqNumber.step(), initiator, key).encode();

        } catch (GSSException e1) {
            throw e1;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { decodeLiteral(""),
                            e2.toString() });
        }
        return null;
    }

    /**
     * Wrap data using the active key into an output buffer.
     * @param inBuf  Buffer containing message to be wrapped
     * @param inOffset Start offset in buffer for message
     * @param len Length of message in buffer
     * @param outBuf Buffer to receive the wrapped message
     * @param outOffset Start offset in the output buffer
     * @param msgProp Input, output message properties
     */
    public int wrap(byte[] inBuf, int inOffset, int len, byte[] outBuf, int outOffset,
            MessageProp msgProp) throws GSSException {
        // Wraps into a new array and then copies it, so the space after outOffset must hold the
        // whole token. For example, a 60-byte token in a 100-byte buffer needs outOffset to be at
        // most 40. A null outBuf returns 0 after the sequence number has already been used.
        byte[] wrappedMsg = wrap(inBuf, inOffset, len, msgProp);
        if (wrappedMsg != null && outBuf != null) {
            // Make size check.
            if ((outBuf.length - outOffset) < wrappedMsg.length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        decodeLiteral(""),
                        new Integer[] { new Integer(wrappedMsg.length) });
            }
            System.arraycopy(wrappedMsg, 0, outBuf, outOffset, wrappedMsg.length);
            return wrappedMsg.length;
        }
        return 0;
    }

    /**
     * Wrap data using the active key into an output stream.
     * @param inBuf Buffer containing msg to be wrapped
     * @param start Start offset in buffer for message
     * @param len Length of msg in buffer
     * @param os Output stream to collect the wrapped message
     * @param msgProp Input, output message properties
     */
    public void wrap(byte[] inBuf, int start, int len, OutputStream os, MessageProp msgProp)
            throws GSSException {

        // The token is built before the stream is checked, so a null stream still uses up a
        // sequence number.
        byte[] wrappedMsg = wrap(inBuf, start, len, msgProp);

        if (wrappedMsg != null && os != null) {
            try {
                os.write(wrappedMsg);
                os.flush();
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        decodeLiteral(""),
                        new String[] { e.toString() });
            }
        }
    }

    /**
     * Unwrap data read from a stream using the active key.
     * @param is Input stream with the wrapped message
     * @param os Output stream to collect the unwrapped message
     * @param msgProp Input, output message properties
     */
    public void unwrap(InputStream is, OutputStream os, MessageProp msgProp)
            throws GSSException {
        // Checks the context first, then the stream and message properties, before decoding
        // anything.
        checkEstablished();

        if (is == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""));
        }
        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""));
        }

        try {

            EncryptionKey key = getActiveKey();
            // The token is read from the stream with the same role flag and key order the peer's
            // wrap used, so the matching key is selected.
            WrapToken wrapToken = (WrapToken) WrapToken.createFromStream(
                    2, is, msgProp, 0, initiator, key).decode();

            // Check sequence number
            checkSeqNumber(msgProp, wrapToken);

            // The payload is written only when both it and the output stream are present.
            byte[] outMsg = wrapToken.getPayload();
            if (outMsg != null && os != null) {
                os.write(outMsg);
                os.flush();
            }
        } catch (GSSException e1) {
            throw e1;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { decodeLiteral(""),
                            e2.toString() });
        }
    }

    /**
     * Unwrap data using the active key.
     * @param inBuf Buffer containing message to be verified
     * @param start Start offset in buffer for message
     * @param len Length of message in buffer
     * @param msgProp Input, output message properties
     */
    public byte[] unwrap(byte[] inBuf, int start, int len, MessageProp msgProp)
            throws GSSException {
        checkEstablished();

        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""));
        }
        try {
            debug.out(Debug.OPTS_CAT_WRAP, decodeLiteral("")
                    + len + decodeLiteral("") + start
                    + decodeLiteral(""));
            debug.out(Debug.OPTS_CAT_WRAP, inBuf);
            EncryptionKey key = getActiveKey();
            // Mode 2 parses a received token from the given range. The sequence check afterwards
            // may mark msgProp with supplementary states but does not reject the message.
            WrapToken wrapToken = (WrapToken) WrapToken.create(
                    2, inBuf, start, len, msgProp, 0, initiator, key)
                    .decode();

            // Check sequence number
            checkSeqNumber(msgProp, wrapToken);

            return wrapToken.getPayload();

        } catch (GSSException e1) {
            throw e1;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { decodeLiteral(""),
                            e2.toString() });
        }
        return null;
    }

    /**
     * Unwrap data using the active key into an output buffer.
     * @param inBuf  Buffer containing message to be verified
     * @param inOffset Start offset in buffer for message
     * @param len Length of message in buffer
     * @param outBuf Buffer to receive the unwrapped message
     * @param outOffset Start offset in the output buffer
     * @param msgProp Input, output message properties
     */
    public int unwrap(byte[] inBuf, int inOffset, int len, byte[] outBuf, int outOffset,
            MessageProp msgProp) throws GSSException {
        // Same space rule as the wrapping variant: the room after outOffset must hold the whole
        // payload, otherwise FAILURE reports the payload length.
        byte[] outMsg = unwrap(inBuf, inOffset, len, msgProp);
        if (outMsg != null && outBuf != null) {
            // Make size check.
            if ((outBuf.length - outOffset) < outMsg.length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        decodeLiteral(""),
                        new Integer[] { new Integer(outMsg.length) });
            }
            System.arraycopy(outMsg, 0, outBuf, outOffset, outMsg.length);
            return outMsg.length;
        }
        return 0;
    }

    /**
     * Unwrap a message read from a stream into an output buffer.
     * @param is InputStream with the wrapped message
     * @param outBuf Output of the unwrapped message
     * @param msgProp Input, output message properties
     */
    public int unwrap(InputStream is, byte[] outBuf, int outOffset, MessageProp msgProp)
            throws GSSException {
        // Decodes one token from the stream with the role-based active key, checks its sequence
        // number, and copies the payload into outBuf after the same space check as the other
        // variants.
        EncryptionKey key = getActiveKey();
        WrapToken wrapToken = (WrapToken) WrapToken.createFromStream(
                2, is, msgProp, 0, initiator, key).decode();

        // Check sequence number
        checkSeqNumber(msgProp, wrapToken);

        byte[] outMsg = wrapToken.getPayload();
        if (outMsg != null && outBuf != null) {
            int outMsgLength = outMsg.length;
            // Make size check.
            if ((outBuf.length - outOffset) < outMsgLength) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        decodeLiteral(""),
                        new Integer[] { new Integer(outMsgLength) });
            }
            System.arraycopy(outMsg, 0, outBuf, outOffset, outMsgLength);
            return outMsgLength;
        }
        return 0;
    }

    /**
     * Create a MIC token for the bytes passed in.
     */
    public byte[] getMIC(byte[] inBuf, int start, int len, MessageProp msgProp)
            throws GSSException {
        // A MIC can be produced only on an established, live context, just as for wrap.
        checkEstablished();

        try {

            /*
             * Use default message properties if none were given.
             */
            if (msgProp == null) {
                // A null msgProp becomes the default QOP without privacy, so callers may omit it.
                msgProp = new MessageProp(false);
            }

            /*
             * Sign the inBuf bytes from [start, start+len].
             */
            EncryptionKey key = getActiveKey();
            // Uses up a local sequence number just as wrap does, so the peer sees one increasing
            // series across both token kinds.
            return Krb5MessageToken.create(
                    1, inBuf, start, len, msgProp, localSeqNumber.step(),
                    initiator, key).encode();

        } catch (GSSException e1) {
            throw e1;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { decodeLiteral(""),
                            e2.toString() });
        }
        return null;
    }

    /**
     * Create a MIC token for the bytes read from a stream.
     */
    public void getMIC(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException {
        try {
            // The whole message is buffered before signing, and the token is written only if an
            // output stream was given.
            byte[] inMsg = readAll(is);
            byte[] outMsg = getMIC(inMsg, 0, inMsg.length, msgProp);
            if (outMsg != null && os != null) {
                os.write(outMsg);
                os.flush();
            }
        } catch (GSSException e1) {
            throw e1;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { decodeLiteral(""),
                            e2.toString() });
        }
    }

    /**
     * Verify signature of signed message.
     * @param inBuf Buffer containing the message
     * @param inOffset Start offset in buffer
     * @param len Length of message
     * @param tokBuf Buffer containing signature
     * @param tokOffset Start offset for signature in buffer
     * @param tokLen Length of signature
     * @param msgProp Updated message properties
     */
    public void verifyMIC(byte[] inBuf, int inOffset, int len, byte[] tokBuf, int tokOffset,
            int tokLen, MessageProp msgProp) throws GSSException {

        checkEstablished();

        try {

            EncryptionKey key = getActiveKey();
            // The message range goes into token creation and the MIC range into process, so both
            // buffers are needed for verification.
            Krb5MessageToken token = (Krb5MessageToken) Krb5MessageToken.create(
                    2, inBuf, inOffset, len, msgProp, 0, initiator, key)
                    .decode();
            token.process(tokBuf, tokOffset, tokLen);

            /*
             * Check sequence number will check and set the msgProp values.
             */
            if (getSequenceDetState() && peerSeqNumber != null) {
                // Same rule as checkSeqNumber, applied to the token's replay counter. For example,
                // when 5 is expected, 5 moves the expectation to 6, 3 marks the message
                // unsequenced, and 8 marks a gap while 5 stays expected.
                int value = token.getReplayCounter();
                int current = peerSeqNumber.current();
                if (value == current) {
                    peerSeqNumber.step();
                } else {
                    if (value < current) {
                        msgProp.setSupplementaryStates(false, false, true, false, 0, null);
                    } else {
                        msgProp.setSupplementaryStates(false, false, false, true, 0, null);
                    }
                }
            }

        } catch (GSSException e1) {
            throw e1;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { decodeLiteral(""),
                            e2.toString() });
        }
    }

    /*
     * Verify signature of the signed message read from streams.
     */
    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
            throws GSSException {
        try {
            // The stream form reads the whole message, parses the MIC token from tokStream with
            // the role-based key, and processes it over the message bytes.
            byte[] msg = readAll(msgStream);
            EncryptionKey key = getActiveKey();
            ((Krb5MessageToken) Krb5MessageToken.createFromStream(
                    2, tokStream, msgProp, 0, initiator, key).decode()).process(msg, 0, msg.length);

        } catch (GSSException e1) {
            throw e1;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { decodeLiteral(""),
                            e2.toString() });
        }
    }

    /**
     * Context export is not supported.
     */
    public byte[] export() throws GSSException {
        // Context export is always refused with UNAVAILABLE, which mirrors the import constructor.
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                decodeLiteral(""));
        return null;
    }

    /**
     * Request mutual authentication.
     */
    public void requestMutualAuth(boolean state) throws GSSException {
        // Only initiator can set.
        if (disposed || !optionsMutable || !initiator || this.state != STATE_INIT) {
            // Flags may change only on a live initiator still in STATE_INIT. Disposal is reported
            // as NO_CONTEXT and every other refusal as UNAVAILABLE; the same guard opens each
            // request method below.
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                        decodeLiteral(""));
            } else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                        decodeLiteral(""), new String[] { decodeLiteral("") });
            }
        }
        if (state) {
            ctxFlags |= MUTUAL_AUTH_FLAG;
        } else {
            ctxFlags &= ~MUTUAL_AUTH_FLAG;
        }
    }

    /**
     * Request replay detection.
     */
    public void requestReplayDet(boolean state) throws GSSException {
        // Only initiator can set.
        if (disposed || !optionsMutable || !initiator || this.state != STATE_INIT) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                        decodeLiteral(""));
            } else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                        decodeLiteral(""), new String[] { decodeLiteral("") });
            }
        }
        if (state) {
            ctxFlags |= REPLAY_DET_FLAG;
        } else {
            ctxFlags &= ~REPLAY_DET_FLAG;
        }
    }

    /**
     * Request sequence detection.
     */
    public void requestSequenceDet(boolean state) throws GSSException {
        // Only initiator can set.
        if (disposed || !optionsMutable || !initiator || this.state != STATE_INIT) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                        decodeLiteral(""));
            } else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                        decodeLiteral(""), new String[] { decodeLiteral("") });
            }
        }
        if (state) {
            ctxFlags |= SEQUENCE_DET_FLAG;
        } else {
            ctxFlags &= ~SEQUENCE_DET_FLAG;
        }
    }

    /**
     * Request credential delegation.
     */
    public void requestCredDeleg(boolean state) throws GSSException {
        // Only initiator can set.
        if (disposed || !optionsMutable || !initiator || this.state != STATE_INIT) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                        decodeLiteral(""));
            } else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                        decodeLiteral(""), new String[] { decodeLiteral("") });
            }
        }
        if (state) {
            ctxFlags |= CRED_DELEG_FLAG;
        } else {
            ctxFlags &= ~CRED_DELEG_FLAG;
        }
    }

    /**
     * Not implemented. Will throw an GSSException with code =
     * GSSException.UNAVAILABLE if called.
     */
    public void requestAnonymity(boolean state) throws GSSException {
        // Always throws UNAVAILABLE, whatever the argument, and getAnonymityState always reports
        // false.
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                decodeLiteral(""));
    }

    /**
     * Request the context for integrity and confidentiality.
     */
    public void requestConf(boolean state) throws GSSException {
        // Only initiator can set.
        if (disposed || !optionsMutable || !initiator || this.state != STATE_INIT) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                        decodeLiteral(""));
            } else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                        decodeLiteral(""), new String[] { decodeLiteral("") });
            }
        }
        // Requesting confidentiality also turns integrity on, while clearing it leaves integrity
        // as it was. For example, ctxFlags 0 becomes 0x30, then 0x20 after requestConf(false).
        if (state) {
            ctxFlags |= CONF_FLAG;
            ctxFlags |= INTEG_FLAG;
        } else {
            ctxFlags &= ~CONF_FLAG;
        }
    }

    /**
     * Request the context for integrity only.
     */
    public void requestInteg(boolean state) throws GSSException {
        // Only initiator can set.
        if (disposed || !optionsMutable || !initiator || this.state != STATE_INIT) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                        decodeLiteral(""));
            } else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                        decodeLiteral(""), new String[] { decodeLiteral("") });
            }
        }
        // Clearing integrity also clears confidentiality, so through these two setters CONF_FLAG
        // is never left set without INTEG_FLAG.
        if (state) {
            ctxFlags |= INTEG_FLAG;
        } else {
            ctxFlags &= ~INTEG_FLAG;
            ctxFlags &= ~CONF_FLAG;
        }
    }

    /**
     * Request the context lifetime.
     */
    public void requestLifetime(int lifetime) throws GSSException {
        // Only initiator can set.
        if (disposed || !optionsMutable || !initiator || state != STATE_INIT) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                        decodeLiteral(""));
            } else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                        decodeLiteral(""), new String[] { decodeLiteral("") });
            }
        }
        // Check for remaining lifetime.
        int currentLifetime = 0;
        // After the guard only an initiator gets here, so the init lifetime caps the request. For
        // example, asking for 7200 s with 3600 s left gives 3600.
        if (initiator) {
            currentLifetime = credentials.getInitLifetime();
        } else {
            currentLifetime = credentials.getAcceptLifetime();
        }
        this.lifetime = computeLifetime(lifetime, currentLifetime);
    }

    /**
     * Set the channel binding; a null binding is rejected.
     */
    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        // Unlike the flag setters, this one has no role check, so the acceptor can set the binding
        // it will compare with the initiator's checksum.
        if (disposed || !optionsMutable || state != STATE_INIT) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                        decodeLiteral(""));
            } else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                        decodeLiteral(""), new String[] { decodeLiteral("") });
            }
        }

        if (cb == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""));
        }
        // A null binding has already been refused, and the stored ChannelBinding2 is what both
        // sides compare against.
        channelBinding = new ChannelBinding2(cb);
    }

    /**
     * Return the value of CRED_DELEG_FLAG.
     */
    public boolean getCredDelegState() {
        // Flag getters return false after dispose, whatever ctxFlags still holds.
        if (!disposed) {
            return (ctxFlags & CRED_DELEG_FLAG) == CRED_DELEG_FLAG;
        }
        return false;
    }

    /**
     * Return the value of MUTUAL_AUTH_FLAG.
     */
    public boolean getMutualAuthState() {
        if (!disposed) {
            return (ctxFlags & MUTUAL_AUTH_FLAG) == MUTUAL_AUTH_FLAG;
        }
        return false;
    }

    /**
     * Return true if the replay detection flag was requested.
     */
    public boolean getReplayDetState() {
        if (!disposed) {
            return (ctxFlags & REPLAY_DET_FLAG) == REPLAY_DET_FLAG;
        }
        return false;
    }

    /**
     * Return true if the sequence detection flag was requested.
     */
    public boolean getSequenceDetState() {
        if (!disposed) {
            return (ctxFlags & SEQUENCE_DET_FLAG) == SEQUENCE_DET_FLAG;
        }
        return false;
    }

    /**
     * Anonymity is not supported.
     */
    public boolean getAnonymityState() {
        return false;
    }

    /**
     * Returns false after dispose; otherwise it returns the transferable field.
     */
    public boolean isTransferable() throws GSSException {
        if (!disposed) {
            return transferable;
        }
        return false;
    }

    /**
     * Return true if either integrity or confidentiality services
     * can be called.
     */
    public boolean isProtReady() {
        if (!disposed) {
            return protReady;
        }
        return false;
    }

    /** Return true if encryption is enabled.
     */
    public boolean getConfState() {
        if (!disposed) {
            return (ctxFlags & CONF_FLAG) == CONF_FLAG;
        }
        return false;
    }

    /**
     * Return true if integrity is enabled.
     */
    public boolean getIntegState() {
        if (!disposed) {
            return (ctxFlags & INTEG_FLAG) == INTEG_FLAG;
        }
        return false;
    }

    /**
     * Return the remaining lifetime for this context in seconds.
     */
    public int getLifetime() {
        if (disposed) {
            return 0;
        }
        if (lifetime == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // Example: startTime 1000, lifetime 600 and now 1300 give 300. At now 1700 the negative
        // result is clamped to 0. The sum is long arithmetic, so it cannot overflow.
        long remain = startTime + lifetime - System.currentTimeMillis() / 1000;
        if (remain < 0) {
            remain = 0;
        }
        return (int) remain;
    }

    public GSSNameSpi getSrcName() throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                    decodeLiteral(""));
        }
        // Null on the initiator and on an acceptor before its first AP-REQ.
        return sourceName;
    }

    public GSSNameSpi getTargName() throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                    decodeLiteral(""));
        }
        // Null on the acceptor, which never sets a target.
        return targetName;
    }

    public Oid getMech() throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                    decodeLiteral(""));
        }
        return Krb5MechFactory.getKrb5Oid();
    }

    public GSSCredentialSpi getDelegCred() throws GSSException {
        // Delegated credentials exist only on an established acceptor. An acceptor without
        // delegation returns null here rather than throwing.
        if (!disposed && !initiator && isEstablished()) {
            return delegatedCreds;
        }
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                    decodeLiteral(""));
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    decodeLiteral(""), new String[] { decodeLiteral("") });

        }
        return null;
    }

    public boolean isInitiator() throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                    decodeLiteral(""));
            return false;
        }
        // The role is reported only once the first token has been produced or accepted. In
        // STATE_INIT the call fails with UNAVAILABLE.
        if (state == STATE_WAIT_REPLY || state == STATE_ESTABLISHED) {
            return initiator;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    decodeLiteral(""), new String[] { decodeLiteral("") });
        }
        return false;
    }

    public Provider getProvider() {
        return Krb5MechFactory.getDefaultProvider();
    }

    // --------------------------------------------------------
    // Utility functions.
    // --------------------------------------------------------

    private void checkSeqNumber(MessageProp msgProp, WrapToken wrapToken) throws GSSException {

        // Does nothing unless sequence detection was negotiated and the peer supplied a starting
        // number. A matching number advances the expectation. An older number marks the message
        // unsequenced and a newer one marks a gap, both without advancing, so after a gap every
        // later token also differs.
        if (getSequenceDetState() && peerSeqNumber != null) {
            int value = wrapToken.getSeqNumber();
            int current = peerSeqNumber.current();
            if (value == current) {
                peerSeqNumber.step();
            } else {
                if (value < current) {
                    msgProp.setSupplementaryStates(false, false, true, false, 0, null);
                } else {
                    msgProp.setSupplementaryStates(false, false, false, true, 0, null);
                }
            }
        }
    }

    private byte[] readAll(InputStream is) throws GSSException {
        try {
            // Reads the stream to its end; any I/O failure becomes DEFECTIVE_TOKEN.
            return is.readAllBytes();
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    decodeLiteral(""),
                    new String[] { e2.toString() });
        }
        return null;
    }

    private byte[] readToken(InputStream is, int size) throws GSSException {
        // Reads exactly size bytes, and readNBytes stops early only at end of stream. A short
        // count is reported with the expected and actual sizes, for example 120 and 80. A negative
        // size fails when the array is created.
        byte[] tokenBytes = new byte[size];
        int rsize = 0;
        try {
            rsize = is.readNBytes(tokenBytes, 0, size);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    decodeLiteral(""),
                    new String[] { e.toString() });
        }
        if (rsize != size) {
            I18NException.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN,
                    0,
                    decodeLiteral(""),
                    new Integer[] { new Integer(size), new Integer(rsize) });
        }
        return tokenBytes;
    }

    private byte[] processApReq(KerberosToken ktIn) throws GSSException {
        try {
            // Only an AP-REQ is accepted as the acceptor's input token.
            int type = ktIn.getTokenKind();
            if (type != KerberosToken.kindApReq) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        decodeLiteral(""),
                        new Integer[] { new Integer(type) });
            }

            APReq apReq = ktIn.getApReq();
            // The options, ticket and encrypted authenticator are pulled out first. The ticket
            // must be decrypted before the authenticator, because the authenticator's key is
            // inside the ticket.
            APOptions apReqOptions = apReq.getOptions();
            Ticket ticket = apReq.getTicket();
            EncryptedData authenticatorEnc = apReq.getEncryptedAuthenticator();

            /*
             * Check MUTUAL_REQUIRED flag in APOptions.
             */
            mutualAuth = apReqOptions.get(2);

            /*
             * The USE_SESSION_KEY flag in APOptions is not supported.
             */
            if (apReqOptions.get(1)) {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                        decodeLiteral(""));
            }

            /*
             * Decrypt the ticket's encPart into bytes
             */
            EncryptedData encPart = ticket.getEncryptedPart();

            if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("") + encPart.encTypeToString());
            }

            // The service key is chosen by the ticket's encryption type. When no key matches, this
            // credential cannot read the ticket, which is reported as NO_CRED with the type name.
            EncryptionKey key = lookupServiceKey(encPart.getEType());
            if (key == null) {
                I18NException.throwGSSException(
                        GSSException.NO_CRED,
                        0,
                        decodeLiteral(""),
                        new String[] { encPart.encTypeToString() });
            }

            /*
             * Decrypt AP-REQ's encPart
             */
            byte[] bytes = null;
            // DES tickets are decrypted with key usage 2 only. Other types try usage 8 first and
            // retry with usage 2 on a Kerberos decryption error.
            if (encPart.isDesEncType()) {
                bytes = encPart.reset(encPart.decrypt(key, 2), true);
            } else {
                // Try key usage 8 first, then fall back to key usage 2.
                try {
                    bytes = encPart.decrypt(key, 8);
                } catch (KrbException e1) {
                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                    bytes = encPart.decrypt(key, 2);
                }
            }

            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
            // When an AuthZInfo holder exists and a GSSContext was given, the raw decrypted ticket
            // bytes are stored against that context and the reference is released. Otherwise
            // nothing is published.
            AuthZInfo ref = AuthZInfo.getReference();

            if (ref != null && gssContext != null) {
                ref.put(gssContext, bytes);
                debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                ref.releaseReference();
            }

            /*
             * bytes = decrypted EncTicketPart
             */
            EncTicketPart decrypted = new EncTicketPart(bytes);
            // The session key inside the ticket is required, because every later step, from the
            // authenticator to the AP-REP, depends on it.
            sessionKey = decrypted.getEncryptionKey();
            if (sessionKey == null) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        decodeLiteral(""));
            }

            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                    + EncryptedData.encTypeToString(sessionKey.getEType()));

            // A name without a realm takes the realm carried beside it, so the string comparisons
            // below see fully qualified names.
            PrincipalName ticketServer = ticket.getServer();
            if (ticketServer.getRealm() == null) {
                ticketServer.setRealm(ticket.getRealm());
            }

            PrincipalName decCname = decrypted.getClient();
            if (decCname.getRealm() == null) {
                decCname.setRealm(decrypted.getClientRealm());
            }

            // The first AP-REQ fixes the source name. A repeated AP-REQ on the same context must
            // come from the same client, or the token is rejected and both names are reported.
            if (sourceName == null) {
                sourceName = new KerberosName(decCname);
            } else {
                /*
                 * If the context has already established this information,
                 * the client must be the same.
                 */
                KerberosName newSource = new KerberosName(decCname);
                if (!sourceName.equals(newSource)) {
                    I18NException.throwGSSException(
                            GSSException.DEFECTIVE_TOKEN,
                            0,
                            decodeLiteral(""), new String[] {
                                    newSource.toString(), sourceName.toString() });
                }
            }

            /*
             * Check whether the ticket is intended for the acceptor
             * using this credential.
             */
            String acceptor = credentials.getName().toString();
            // The ticket's server name must equal the accepting credential's name as a string, so
            // a ticket issued for another service principal is refused here.
            String ticketTarget = ticketServer.toString();
            if (!ticketTarget.equals(acceptor)) {
                I18NException.throwGSSException(
                        GSSException.DEFECTIVE_TOKEN,
                        0,
                        decodeLiteral(""), new String[] {
                                ticketTarget, acceptor });
            }
            /*
             * Decrypt the Authenticator.
             */
            boolean desEnc = EncryptedData.isDesEncType(sessionKey.getEType());
            // Key usage 11 is the Kerberos usage for the AP-REQ authenticator under the session
            // key.
            byte[] authenBytes = null;
            if (desEnc) {
                authenBytes = authenticatorEnc.reset(authenticatorEnc.decrypt(sessionKey, 11), true);
            } else {
                authenBytes = authenticatorEnc.decrypt(sessionKey, 11);
            }
            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
            Authenticator authenticator = new Authenticator(authenBytes);

            /*
             * Store the initiator's sub-session key, if any.
             */
            peerSubKey = authenticator.getSubKey();
            // When the authenticator carries no sub-key, peerSubKey stays null and getActiveKey
            // falls back to the session key.
            if (peerSubKey != null) {
                debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                        + EncryptedData.encTypeToString(peerSubKey.getEType()));
            }

            /*
             * Verify the authenticator against the decrypted ticket.
             */
            verifyAuthenticator(authenticator, decrypted);

            /*
             * Extract the optional fields out of the authenticator
             */
            if (authenticator.getChecksum() != null) {
                // Only a checksum of the GSS type is accepted. parse then reads the initiator's
                // context flags, optional KRB-CRED and channel binding bytes out of it.
                int checksumType = authenticator.getChecksum().getType();

                /*
                 * Only the GSS-API checksum type (0x8003) is accepted.
                 */
                if (checksumType != KerberosToken.checksumType) {
                    I18NException.throwGSSException(
                            GSSException.DEFECTIVE_TOKEN,
                            0,
                            decodeLiteral(""), new Integer[] { new Integer(
                                    checksumType) });
                }
                ktIn.parse(authenticator.getChecksum().getBytes());
                // From here on, getCredDelegState and the other flag getters reflect the
                // initiator's request, not any local request.
                ctxFlags = ktIn.getFlags();

                /*
                 * Get the delegated credentials if was specified by the caller.
                 */
                if (getCredDelegState()) {
                    KRBCred remoteCreds = ktIn.getKrbCred();
                    if (remoteCreds == null) {
                        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                0, decodeLiteral(""));
                    }
                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));

                    // The forwarded credentials are decrypted with the active key, which by now is
                    // the initiator's sub-key if the authenticator carried one. That matches the
                    // key the initiator used in buildKrbCred.
                    Credentials fwdCreds = decryptDelegCreds(remoteCreds, getActiveKey(), false);
                    delegatedCreds = new KerberosCredential(fwdCreds);
                } else {
                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                }

                /*
                 * Get the channel binding bytes.
                 */
                byte[] cbBytes = ktIn.getChannelBindingBytes();

                debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));

                /*
                 * Check if the channel bindings match those passed in
                 * during Context defn.
                 */
                if (!ChannelBinding2.matches(channelBinding, cbBytes)) {
                    // ChannelBinding2.matches decides whether this acceptor's binding, which may
                    // be null, agrees with the bytes the initiator sent. A disagreement is
                    // reported as BAD_BINDINGS.
                    I18NException.throwGSSException(GSSException.BAD_BINDINGS, 0,
                            decodeLiteral(""));
                }
            }

            /*
             * Store initiator's sequence number in local copy.
             */
            if (authenticator.getSeqNumber() != null) {
                // Without a sequence number in the authenticator, peerSeqNumber keeps its value,
                // null on a fresh context, and sequence checks are skipped.
                peerSeqNumber = new LocalSeqNumber(authenticator.getSeqNumber().intValue());
            }

            /*
             * If mutual authentication was requested by the initiator,
             * create and build a KRB_AP_REP.
             */
            if (mutualAuth) {
                KerberosTime authTime = authenticator.getTime();
                // The AP-REP echoes the authenticator's time and microseconds, returns the
                // initiator's sub-key and announces this side's starting sequence number. The
                // initiator checks the echo in verifyApRepPart.
                EncAPRepPart apRepPart = new EncAPRepPart(authTime,
                        authTime.getMicroSeconds(), peerSubKey, new Integer(
                                localSeqNumber.current()));

                /*
                 * Encrypt APRepPart with session key.
                 */
                EncryptedData apRepPartEnc = null;
                // Both branches encrypt the same way, with the session key and key usage 12, the
                // counterpart of the initiator's decryption.
                if (desEnc) {
                    apRepPartEnc = new EncryptedData(sessionKey, apRepPart.asn1Encode(), 12);
                } else {
                    apRepPartEnc = new EncryptedData(sessionKey,
                            apRepPart.asn1Encode(), 12);
                }

                APRep apRep = new APRep(apRepPartEnc);
                return new KerberosToken(1, apRep).encode();
            }
            // No AP-REP is produced without mutual authentication, and acceptToken then returns
            // null as the output token.
            return null;

        } catch (GSSException e) {
            // GSSExceptions are rethrown unchanged so acceptToken can still decide on a KRB-ERROR
            // reply. Kerberos errors keep their return code as the minor status.
            if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                e.printStackTrace();
            }
            throw e;
        } catch (KrbException e2) {
            if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                e2.printStackTrace();
            }
            I18NException.throwGSSException(GSSException.FAILURE, e2.returnCode(),
                    decodeLiteral(""),
                    new String[] { e2.toString() });
        } catch (Exception e3) {
            if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                e3.printStackTrace();
            }
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { e3.toString() });
        }
        return null;
    }

    /**
     * Asks the acceptor credential's Kerberos credentials for a key of the given type. A failing
     * lookup becomes FAILURE, while a plain absence returns null for processApReq to report.
     */
    private EncryptionKey lookupServiceKey(int eType) throws GSSException {
        EncryptionKey key = null;
        try {
            key = credentials.getCredentials().getServiceKey(eType);
        } catch (Exception e1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { e1.toString() });
        }
        return key;
    }

    /*
     * Obtain a forwarded ticket-granting ticket for the client realm and
     * wrap it in a KRB-CRED message for the target.
     *
     * @param myName target name
     * @param tgtCreds credentials of the initiator
     * @param serviceCreds service credentials for the target
     */
    private KRBCred delegateCreds(KerberosName myName, Credentials tgtCreds,
            Credentials serviceCreds) throws GSSException {

        KRBCred krbCred = null;
        try {
            /*
             * Determine if the credentials are to be delegated.
             */
            int pValue = Config.getInstance().getDefaultIntValue(decodeLiteral(""), decodeLiteral(""));
            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("") + pValue);
            // A configuration integer sets the policy. With 1, delegation happens only if the
            // service ticket allows it (checkDelegate); 0 and any other value delegate without
            // that test. When case 1 passes its test it falls through to the unconditional branch.
            switch (pValue) {
            case 1:
                // Clearing the flag before the AP-REQ is built keeps the acceptor from looking for
                // a KRB-CRED.
                if (!serviceCreds.checkDelegate()) {
                    // reset ctxFlags and return.
                    ctxFlags &= ~CRED_DELEG_FLAG;
                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                    return null;
                }
            case 0:
            default:
                debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                break;
            }

            /*
             * Set the forwarded flag.
             */
            KDCOptions options = new KDCOptions();
            options.set(2, true);

            // The forwarded TGT is requested for the client's own realm, with both realm arguments
            // of the service name set to it.
            String clientRealm = tgtCreds.getClient().getRealmString();

            /*
             * Ticket-granting service name for the client realm.
             */
            ServiceName krbTgs = new ServiceName(decodeLiteral(""),
                    clientRealm, clientRealm);

            KerberosName krbTgsName = new KerberosName(krbTgs);

            PrincipalName client = myName.getPrincipal();
            // Addresses derived from the target principal are requested for the forwarded ticket
            // and recorded in the KRB-CRED as its recipient address.
            HostAddresses forward = new HostAddresses(client);

            Credentials forwardCreds = null;

            try {
                // As with the service ticket, Subject-only mode first looks for an existing ticket
                // for this service name. A null ticket or any exception falls back to a request
                // with the forwarded option and the addresses above.
                if (GSSManagerImpl.useSubjectCredsOnly()) {
                    forwardCreds = new KerberosCredential(credentials.getName(), krbTgsName, lifetime, lifetime,
                            GSSCredential.ACCEPT_ONLY).getCredentials();
                    if (forwardCreds.getTicket() == null) {
                        forwardCreds = null;
                    }
                }
            } catch (Exception e1) {
                debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("") + e1 + decodeLiteral(""));
                forwardCreds = null;
            }

            if (forwardCreds == null) {
                forwardCreds = Credentials.acquireServiceCreds(krbTgs, tgtCreds, options, forward);
            }

            if (GSSManagerImpl.useSubjectCredsOnly()) {

                // Store the forwarded ticket and keys in the current Subject, if writable.
                AccessControlContext context = AccessController.getContext();
                // Follows the same Subject update as buildInitToken, but through the
                // delegation-specific privileged actions.
                Subject subject = (Subject) AccessController.doPrivileged(new GetDelegSubjectAction(this, context));

                if (subject != null && subject.isReadOnly() == false) {
                    KerberosTicket ticket = new KerberosTicket(forwardCreds.getEncoded(),
                            new KerberosPrincipal(forwardCreds.getClient().toString()),
                            new KerberosPrincipal(forwardCreds.getServer().toString()), forwardCreds.getSessionKey().getBytes(), forwardCreds.getSessionKey().getEType(),
                            forwardCreds.getFlags(), forwardCreds.getAuthTime(), forwardCreds.getStartTime(), forwardCreds.getEndTime(),
                            forwardCreds.getRenewTill(), forwardCreds.getClientAddresses());

                    EncryptionKey[] keys = serviceCreds.getServiceKeys();
                    KerberosKey[] kerberosKeys = null;

                    if (keys != null) {
                        kerberosKeys = new KerberosKey[keys.length];

                        for (int i = 0; i < keys.length; i++) {
                            Integer kvno = keys[i].getKeyVersionNumber();
                            kerberosKeys[i] = new KerberosKey(new KerberosPrincipal(serviceCreds.getClient().toString()), keys[i].getBytes(), keys[i].getEType(),
                                    ((kvno != null) ? kvno.intValue() : 0));
                        }
                    }

                    AccessController.doPrivileged(new AddDelegTicketAction(this, subject, ticket));

                    if (kerberosKeys != null) {

                        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("") + kerberosKeys.length + decodeLiteral(""));
                        }

                        int count = 0;
                        Set set = subject.getPrivateCredentials();

                        for (int i = 0; i < kerberosKeys.length; i++) {
                            if (!set.add(kerberosKeys[i])) {
                                if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                                            + EncryptedData.encTypeToString(kerberosKeys[i].getKeyType())
                                            + decodeLiteral(""));
                                }
                            } else {
                                count++;

                                if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                                            + EncryptedData.encTypeToString(kerberosKeys[i].getKeyType()));
                                }
                            }
                        }

                        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("") + count + decodeLiteral(""));
                        }
                    }

                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                } else {
                    debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));
                }
            }

            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                    + myName);

            // The forwarded ticket is packaged and encrypted for the target, and buildInitToken
            // attaches the result to the AP-REQ.
            krbCred = buildKrbCred(forward, forwardCreds);
            return krbCred;

        } catch (KrbException e) {
            if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                e.printStackTrace();
            }
            // Kerberos errors keep their return code, both as the minor status and as the message
            // argument.
            I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(),
                    decodeLiteral(""),
                    new Integer[] { new Integer(e.returnCode()) });
        } catch (Exception e) {
            if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                e.printStackTrace();
            }
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { e.toString() });
        }
        return krbCred;
    }

    /**
     * Decrypt the credentials and returns them.
     * @param credMsg KRB-CRED message
     * @param key EncryptionKey
     */
    private static Credentials decryptDelegCreds(KRBCred credMsg, EncryptionKey key,
            boolean inClockSkew) throws GSSException {
        // Exactly one forwarded ticket is accepted. Zero or several tickets fail with UNAVAILABLE,
        // and the count is reported.
        if (credMsg.tickets.length != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    decodeLiteral(""),
                    new Integer[] { new Integer(credMsg.tickets.length) });
        }
        EncryptedData ticketEnc = credMsg.encPart;
        try {
            byte[] bytes = null;
            // Key usage 14 is the Kerberos usage for the KRB-CRED encrypted part, matching
            // buildKrbCred on the initiator.
            if (EncryptedData.isDesEncType(key.getEType())) {
                bytes = ticketEnc.reset(ticketEnc.decrypt(key, 14), true);
            } else {
                bytes = ticketEnc.decrypt(key, 14);
            }
            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral(""));

            EncKrbCredPart encPart = new EncKrbCredPart(bytes);
            // Only the first ticket-info entry is used, paired with the single ticket. Its realms
            // are copied onto the client and server names before the credentials are built.
            PrincipalName pClient = encPart.ticketInfo[0].pname;
            PrincipalName sServer = encPart.ticketInfo[0].sname;
            pClient.setRealm(encPart.ticketInfo[0].prealm);
            sServer.setRealm(encPart.ticketInfo[0].srealm);

            return new Credentials(credMsg.tickets[0], pClient, sServer,
                    encPart.ticketInfo[0].key, encPart.ticketInfo[0].flags,
                    encPart.ticketInfo[0].authtime, encPart.ticketInfo[0].starttime,
                    encPart.ticketInfo[0].endtime, encPart.ticketInfo[0].renewTill,
                    encPart.ticketInfo[0].caddr);
        } catch (KrbException e1) {
            I18NException.throwGSSException(GSSException.FAILURE, e1.returnCode(),
                    decodeLiteral(""), new String[] { e1.toString() });
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""), new String[] { e2.toString() });
        }
        return null;
    }

    /**
     * Check the validity of the authenticator.
     * @param authenticator KRB_AP_REQ Authenticator
     * @param decrypted decrypted ticket part (EncTicketPart)
     */
    private void verifyAuthenticator(Authenticator authenticator, EncTicketPart decrypted)
            throws GSSException {
        // Checks run in a fixed order: client name, clock skew, start time, end time, invalid
        // flag, address, and the replay cache last. An authenticator rejected for any other reason
        // is therefore never stored in the cache.
        KerberosTime cTime = authenticator.getTime();
        PrincipalName cName = authenticator.getClient();
        try {
            // Microseconds are merged into the authenticator time, and a missing client realm is
            // filled from the authenticator, before anything is compared.
            cTime.setMicroSeconds(authenticator.getMicroSeconds());
            if (cName.getRealm() == null) {
                cName.setRealm(authenticator.getRealm());
            }
        } catch (KrbException e1) {
            I18NException.throwGSSException(GSSException.FAILURE, e1.returnCode(),
                    decodeLiteral(""),
                    new String[] { e1.toString() });
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { e2.toString() });
        }

        /*
         * Require the client's identity contained in the authenticator to
         * match the client's identity in the decrypted ticket.
         */
        PrincipalName cnameEnc = decrypted.getClient();
        // When the ticket has no client name the comparison fails, and the error names only the
        // authenticator's client.
        if (!cName.equals(cnameEnc)) {
            String decName = null;
            if (cnameEnc != null) {
                decName = cnameEnc.toString();
            }
            // minor code 36: KRB_AP_ERR_BADMATCH
            if (decName != null) {
                I18NException.throwGSSException(
                        GSSException.DEFECTIVE_TOKEN,
                        36,
                        decodeLiteral(""), new String[] {
                                cName.toString(), decName });
            } else {
                I18NException.throwGSSException(
                        GSSException.DEFECTIVE_TOKEN,
                        36,
                        decodeLiteral(""), new String[] { cName.toString() });
            }
        }

        /*
         * Accept the authenticator only if the clock skew is within
         * the default limit (minor code 37: KRB_AP_ERR_SKEW).
         */
        if (!cTime.inClockSkew()) {
            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                    + cTime.toDate()
                    + decodeLiteral(""));
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    37, decodeLiteral(""),
                    new Date[] { cTime.toDate() });
        }

        /*
         * Reject a ticket that is not yet valid (minor code 33: KRB_AP_ERR_TKT_NYV).
         */
        KerberosTime sTime = decrypted.getStartTime();
        // A ticket without a start time counts as starting at its authentication time. A start
        // that is still later than now after clock-skew allowance means the ticket is not yet
        // valid.
        if (sTime == null) {
            sTime = decrypted.getAuthTime();
        }
        KerberosTime now = new KerberosTime(true);
        if (sTime.greaterThanWRTClockSkew(now)) {
            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                    + sTime.toDate()
                    + decodeLiteral("") + now.toDate()
                    + decodeLiteral(""));
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    33, decodeLiteral(""),
                    new Date[] { sTime.toDate(), now.toDate() });
        }

        /*
         * Check if current time is after the ticket's endtime
         * (minor code 32: KRB_AP_ERR_TKT_EXPIRED).
         */
        if (now.greaterThanWRTClockSkew(decrypted.getEndTime())) {
            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("")
                    + now.toDate()
                    + decodeLiteral("")
                    + decrypted.getEndTime().toDate()
                    + decodeLiteral(""));
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    32, decodeLiteral(""),
                    new Date[] { now.toDate(), decrypted.getEndTime().toDate() });
        }

        /*
         * Reject a ticket with the INVALID ticket flag set.
         */
        TicketFlags flags = decrypted.getTicketFlags();
        if (flags != null) {
            if (flags.get(7)) {
                I18NException.throwGSSException(
                        GSSException.DEFECTIVE_TOKEN,
                        33,
                        decodeLiteral(""));
            }
        }

        /*
         * Check the channel binding address against the client addresses
         * in the ticket (minor code 38: KRB_AP_ERR_BADADDR).
         */
        if (channelBinding != null) {
            // The address check applies only when a channel binding with an address was set and
            // the ticket lists client addresses. A ticket without addresses passes.
            HostAddress localAddr = channelBinding.getAddress();
            if (localAddr != null) {
                HostAddresses remoteAddr = decrypted.getClientAddresses();
                if (remoteAddr != null && !(remoteAddr.inList(localAddr))) {
                    InetAddress lAddr = null;
                    String addrName = null;
                    try {
                        // If the address cannot be turned into an InetAddress, the message falls
                        // back to a fixed text instead of failing again.
                        lAddr = localAddr.getInetAddress();
                    } catch (Exception e1) {
                        lAddr = null;
                    }
                    if (lAddr != null) {
                        addrName = lAddr.toString();
                    } else {
                        addrName = decodeLiteral("");
                    }
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                            38, decodeLiteral(""),
                            new String[] { addrName });
                }
            }
        }

        try {
            /*
             * Verify the authenticator against the server's replay cache
             * (minor code 34: KRB_AP_ERR_REPEAT).
             */
            synchronized (this.replayCache) {
                // setCurrentTime and checkAndStore run under one lock, because the cache is shared
                // by the contexts of the same acceptor. checkAndStore returns true for an
                // authenticator it has already seen.
                replayCache.setCurrentTime(now);
                if (replayCache.checkAndStore(authenticator)) {
                    I18NException.throwGSSException(GSSException.DUPLICATE_TOKEN,
                            34, decodeLiteral(""));
                }
            }

        } catch (RuntimeException e2) {
            // Replay cache runtime failures are reported and the authenticator is rejected.
            System.out.println(decodeLiteral(""));
            e2.printStackTrace();
            System.out.println(decodeLiteral(""));
            // Only runtime failures of the cache land here and reject the authenticator with
            // FAILURE. The checked DUPLICATE_TOKEN GSSException passes through uncaught.
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { e2.toString() });
        }
    }

    /**
     * Both timestamps get their microseconds before comparison, and the raw microsecond fields are
     * then compared again, so the AP-REP must reproduce the authenticator's time exactly.
     */
    private void verifyApRepPart(Authenticator auth, EncAPRepPart rep) throws GSSException {
        KerberosTime ts = rep.getTime();
        KerberosTime ts2 = auth.getTime();
        try {
            ts.setMicroSeconds(rep.getMicroSeconds());
            ts2.setMicroSeconds(auth.getMicroSeconds());
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""),
                    new String[] { decodeLiteral("") });
        }
        // minor code 46: KRB_AP_ERR_MUT_FAIL
        if (!ts.equals(ts2)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    46, decodeLiteral(""),
                    new Date[] { ts.toDate(), ts2.toDate() });
        }

        if (rep.getMicroSeconds() != auth.getMicroSeconds()) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    46, decodeLiteral(""));
        }
    }

    /**
     * A request of 0 selects the credential's lifetime, a negative request fails, and otherwise
     * the smaller value wins. For example, (3600, 600) gives 600 and (Integer.MAX_VALUE, 600)
     * gives 600.
     */
    private int computeLifetime(int lifetime, int serviceLifetime) throws GSSException {
        if (lifetime == 0) {
            // use service lifetime.
            return serviceLifetime;
        } else if (lifetime < 0) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeLiteral(""));
        }
        return Math.min(lifetime, serviceLifetime);
    }

    /**
     * Same arithmetic as getLifetime but without the disposed check. checkEstablished treats a
     * result of 0 as expired.
     */
    private int remainingLifetime() {
        if (lifetime == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        long remain = startTime + lifetime - System.currentTimeMillis() / 1000;
        if (remain < 0) {
            remain = 0;
        }
        return (int) remain;
    }

    /**
     * Builds a localized summary from resource strings. Each part starts from a default text, so a
     * missing name shows that placeholder, and any exception yields a fixed fallback string.
     */
    public String toString() {
        String result = null;
        try {
            PropertyResource pr = PropertyResource.getGeneralInstance();

            final String defaultText = pr.getString(decodeLiteral(""));

            String init = defaultText;
            if (credentials != null) {
                init = credentials.getName().toString();
            }
            String targ = defaultText;
            if (targetName != null) {
                targ = targetName.toString();
            }

            String estb = defaultText;
            // Each of the three states maps to its own resource text.
            if (state == STATE_WAIT_REPLY) {
                estb = pr.getString(decodeLiteral(""));
            } else if (state == STATE_ESTABLISHED) {
                estb = pr.getString(decodeLiteral(""));
            } else {
                estb = pr.getString(decodeLiteral(""));
            }

            String lftm = defaultText;
            // The lifetime text is one resource for unlimited, a formatted number of seconds when
            // positive, and a third resource when 0 or less.
            if (lifetime == Integer.MAX_VALUE) {
                lftm = pr.getString(decodeLiteral(""));
            } else if (lifetime > 0) {
                lftm = " "
                        + pr.getFormattedString(decodeLiteral(""),
                                new Integer[] { new Integer(lifetime) });
            } else {
                lftm = pr.getString(decodeLiteral(""));
            }

            String prot = defaultText;
            if (isProtReady()) {
                prot = pr.getString(decodeLiteral(""));
            } else {
                prot = pr.getString(decodeLiteral(""));
            }

            String yss = pr.getString(decodeLiteral(""));
            String non = pr.getString(decodeLiteral(""));

            String conf = defaultText;
            if (getConfState()) {
                conf = yss;
            } else {
                conf = non;
            }
            String deleg = defaultText;
            if (getCredDelegState()) {
                deleg = yss;
            } else {
                deleg = non;
            }
            String integ = defaultText;
            if (getIntegState()) {
                integ = yss;
            } else {
                integ = non;
            }
            String mutual = defaultText;
            if (getMutualAuthState()) {
                mutual = yss;
            } else {
                mutual = non;
            }
            String replay = defaultText;
            if (getReplayDetState()) {
                replay = yss;
            } else {
                replay = non;
            }
            String sequence = defaultText;
            if (getSequenceDetState()) {
                sequence = yss;
            } else {
                sequence = non;
            }
            String delegCredStr = null;
            // getDelegCred throws for initiators and for contexts that are not established. That
            // exception is caught here and shown as the default text.
            try {
                GSSCredentialSpi delegCred = this.getDelegCred();
                if (delegCred != null) {
                    delegCredStr = delegCred.toString();
                }
                if (delegCredStr == null) {
                    delegCredStr = pr.getString(decodeLiteral(""));
                }
            } catch (Exception e2) {
                delegCredStr = defaultText;
            }
            // The summary is formatted in two parts, and the second adds sequence detection and
            // the delegated credential.
            result = pr.getFormattedString(decodeLiteral(""), new Object[] { init, targ,
                    estb, lftm, prot, conf, deleg, integ, mutual, replay });
            result = result + pr.getFormattedString(decodeLiteral(""), new Object[] { sequence, delegCredStr });
        } catch (Exception e1) {
            debug.out(Debug.OPTS_CAT_CONTEXT, decodeLiteral("") + e1.toString());
            result = decodeLiteral("");
        }
        return result;
    }

    /**
     * A counter still at 0 gets a random start in 0..16383; for example, Math.random() of 0.5
     * gives 8192. A non-zero current value is kept, and Math.abs keeps the start non-negative.
     */
    private void initLocalSeqNumber(LocalSeqNumber localSeq) {
        int curVal = localSeq.current();
        if (curVal == 0) {
            // Start from a random value.
            curVal = (int) (Math.random() * 16384);
        }
        localSeq.init(Math.abs(curVal));
    }

    /**
     * Gate for the per-message calls that use it: disposal, then protReady, then lifetime. For
     * example, a 600 s context created at second 1000 refuses calls from second 1600 with
     * CONTEXT_EXPIRED.
     */
    private void checkEstablished() throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                    decodeLiteral(""));
        }
        if (!protReady) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    decodeLiteral(""));
        }
        if (remainingLifetime() <= 0) {
            I18NException.throwGSSException(GSSException.CONTEXT_EXPIRED, 0,
                    decodeLiteral(""));
        }
    }

    /**
     * Returns without checking when no subject security manager is present. Otherwise it demands a
     * DelegationPermission built from the target name and strings that contain its realm.
     */
    private void checkDelegationPermission(KerberosName delegName) {
        SecurityManager secMgr = Krb5MechFactory.getSubjectSecurityManager();
        if (secMgr == null) {
            return;
        }
        String init = delegName.toString();
        String key = "" + init + "";
        String realm = delegName.getRealm();
        String acceptor = decodeLiteral("")
                + realm + "" + realm + "";
        secMgr.checkPermission(new DelegationPermission(key + " " + acceptor));
    }

    /**
     * Called with the target name when initiating and with the acceptor name when accepting.
     * Without a subject security manager nothing is checked.
     */
    private void checkServicePermission(String server, String action) {
        SecurityManager secMgr = Krb5MechFactory.getSubjectSecurityManager();
        if (secMgr == null) {
            return;
        }

        secMgr.checkPermission(new ServicePermission(server, action));
    }

    /**
     * Each side prefers the initiator's sub-key, which the initiator holds as localSubKey and the
     * acceptor as peerSubKey. buildInitToken ensures localSubKey on the initiator, so both ends
     * pick the same key whenever the authenticator carried it. The session key is the last resort.
     */
    private EncryptionKey getActiveKey() {
        EncryptionKey key = null;
        if (initiator) {
            // Use the local key first if exists.
            if (localSubKey != null) {
                key = localSubKey;
            } else if (peerSubKey != null) {
                key = peerSubKey;
            } else {
                key = sessionKey;
            }
        } else { // acceptor side
            if (peerSubKey != null) {
                key = peerSubKey;
            } else if (localSubKey != null) {
                key = localSubKey;
            } else {
                key = sessionKey;
            }
        }
        return key;
    }

    /**
     * Builds a KRB-CRED holding one ticket and one matching credential-info entry. The encrypted
     * part carries the current timestamp, a nonce derived from that time and the recipient
     * addresses, and is encrypted with the active key under usage 14.
     */
    private KRBCred buildKrbCred(HostAddresses localNetAddr, Credentials tkt) throws KrbException,
            UnknownHostException, Exception {
        int pNumcinfo = 1;
        KrbCredInfo[] cinfo = new KrbCredInfo[pNumcinfo];
        Date authTime = tkt.getAuthTime();
        Date startTime = tkt.getStartTime();
        Date endTime = tkt.getEndTime();
        Date renewTill = tkt.getRenewTill();
        // Absent ticket times stay null rather than becoming zero timestamps.
        cinfo[0] = new KrbCredInfo(tkt.getSessionKey(), tkt.getClient().getRealm(), tkt.getClient(),
                tkt.getTicketFlags(), authTime != null ? new KerberosTime(authTime) : null,
                startTime != null ? new KerberosTime(startTime) : null,
                endTime != null ? new KerberosTime(endTime) : null,
                renewTill != null ? new KerberosTime(renewTill) : null,
                tkt.getTicket().getRealm(), tkt.getTicket().getServer(),
                new HostAddresses(tkt.getClientAddresses()));

        int pNumtkt = 1;
        Ticket[] tkts = new Ticket[pNumtkt];
        tkts[0] = tkt.getTicket();
        KerberosTime tSTime = new KerberosTime(true);
        int usec = tSTime.getMicroSeconds();
        // The nonce is the millisecond time cast to int, so it changes with every call made in a
        // different millisecond.
        int nonce = (int) tSTime.getTime();
        EncKrbCredPart encPart = new EncKrbCredPart(cinfo, tSTime, new Integer(usec),
                new Integer(nonce), new HostAddress(), localNetAddr);
        EncryptedData enc = null;

        /*
         * Encrypt KRB_CRED with the active key.
         */
        EncryptionKey key = getActiveKey();
        // The DES test does not change the result, because both branches encrypt with key usage
        // 14.
        boolean desEnc = EncryptedData.isDesEncType(key.getEType());
        if (desEnc) {
            enc = new EncryptedData(key, encPart.asn1Encode(), 14);
        } else {
            enc = new EncryptedData(key, encPart.asn1Encode(), 14);
        }
        // Returns KRB_CRED.
        return new KRBCred(tkts, enc);
    }

    /**
     * Generates random key bytes with a JCE KeyGenerator chosen from the session key's type:
     * RC4-HMAC types, type 16 and all others each select one of three algorithm names. The new key
     * is stamped with the session key's type and key version number.
     */
    private EncryptionKey generateSubKey(EncryptionKey key) throws Exception {

        /*
         * Generate a sub-session key of the same encryption type.
         */
        int keyType = key.getEType();
        String keyAlg = null;
        if (EncryptedData.isRc4HMacEncType(keyType)) {
            keyAlg = decodeLiteral("");
        } else if (keyType == 16) {
            keyAlg = decodeLiteral("");
        } else {
            keyAlg = decodeLiteral("");
        }

        // KeyGenerator.getInstance throws NoSuchAlgorithmException if no provider offers the name,
        // and buildInitToken reports that as FAILURE.
        KeyGenerator keyGen = KeyGenerator.getInstance(keyAlg);
        SecureRandom random = new SecureRandom();

        keyGen.init(random);
        SecretKey skey = keyGen.generateKey();
        EncryptionKey subKey = new EncryptionKey(skey.getEncoded(),
                keyType, key.getKeyVersionNumber());
        return subKey;
    }

    // Negotiated mechanism lists are not supported.
    public void setNegMechs(Oid[] negotiatedMechs, GSSCredential credential)
            throws GSSException {
        // Negotiated mechanism lists are always refused with UNAVAILABLE.
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                decodeLiteral(""));
    }

    /*
     * Decodes an obfuscated string literal by XOR with a cycle of five keys.
     */
    private static String decodeLiteral(String input) {
        // Transforms each character by XOR with a value chosen from its index modulo 5. Because
        // XOR undoes itself, applying the routine twice returns the original text.
        char[] arrval = input.toCharArray();
        int template1 = 121;
        int template2 = 108;
        int template3 = 21;
        int template4 = 27;
        int length = arrval.length;
        int i = 0;
        while (i < length) {
            switch (i % 5) {
            case 0:
                arrval[i] ^= template1;
                break;
            case 1:
                arrval[i] ^= template2;
                break;
            case 2:
                arrval[i] ^= template3;
                break;
            case 3:
                arrval[i] ^= template4;
                break;
            default:
                arrval[i] ^= template4;
                break;
            }
            i++;
        }
        return new String(arrval);
    }
}
