/*
 * Authenticates a principal to Kerberos as a JAAS login module and, once committed, makes the
 * resulting ticket-granting ticket, long-term keys, or both available through the Subject. Control
 * runs from initialize to login. login parses and checks the options, optionally refreshes the
 * Kerberos configuration, picks up a password from the shared state and calls authenticate.
 * authenticate chooses by loginMode among a password-based AS exchange, a ticket cache, a keytab
 * or keys derived from a password, then turns the Credentials into the ticket and keys fields.
 * commit and logout act on those fields through privileged actions that are handed this module,
 * and reset destroys keys and ticket, wipes the password and restores option defaults.
 */
package com.ibm.security.auth.module;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsRep;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Per-attempt state lives in instance fields: login fills them, commit, logout and abort read
 * them, and reset empties most of them, so an instance carries one login's results at a time.
 */
public class Krb5LoginModule implements LoginModule {

    // initial state
    private Subject subject;
    /**
     * May be null; promptForCredentials throws a LoginException only when it actually needs to
     * prompt and finds no handler.
     */
    private CallbackHandler callbackHandler;
    /**
     * Map shared with the other modules of the login; login reads a stored password from it when
     * tryFirstPass or storePassword is set and, with storePassword, writes the user name and a
     * copy of the password into it after success.
     */
    private Map sharedState;
    /**
     * Stored by initialize and parsed again on every login call, so option errors surface from
     * login rather than from initialize.
     */
    private Map options;

    /**
     * Rebuilt by each parseOptions and passed to every AS request, carrying the forwardable and
     * proxiable flags chosen by the options; reset sets it to null.
     */
    private KDCOptions kdcOptions;

    // configurable option
    private String userName;
    /**
     * Built only by promptForCredentials from userName, with a name type that depends on
     * loginMode; the password-based paths read its realm and salt.
     */
    private PrincipalName principal;
    /**
     * Private copy of the password, taken from the shared state or the password callback;
     * clearPassword zeroes it, and login calls that before returning.
     */
    private char[] password = null;

    /**
     * Ticket cache and keytab locations from the options; validateConfig opens each URL into the
     * matching stream, which the cache and keytab readers consume later, and reset drops all four
     * references.
     */
    private String ticketCacheUrl;
    private InputStream ticketCacheStream;
    private String keyTabUrl;
    private InputStream keyTabStream;
    private Callback[] callbacks;
    /**
     * Long-term keys built by authenticate in the two keytab modes, one KerberosKey per imported
     * service key; reset destroys each before dropping the array.
     */
    private KerberosKey[] keys;
    /**
     * Ticket-granting ticket built by authenticate in the two ticket-cache modes; it stays null in
     * keytab-only mode.
     */
    private KerberosTicket ticket;
    /**
     * Client principal of the obtained credentials, shared by the ticket and by every key.
     */
    private KerberosPrincipal kerberosPrincipal;
    /**
     * Starts as a default Debug and is replaced by parseOptions when the debug option is present,
     * so messages logged before parsing follow the default setting.
     */
    private Debug debug = new Debug();

    // the authentication status
    private boolean loginSucceeded = false;
    /**
     * loginSucceeded holds the result of the last authenticate call, and commit only resets when
     * it is false; commitSucceeded is set only after the commit action returns normally, and abort
     * and logout use it to decide whether committed credentials must be undone.
     */
    private boolean commitSucceeded = false;

    /**
     * Recomputed at the end of parseOptions by isPasswordLogin; true means credentials come from a
     * prompt or the shared password rather than from a configured cache or keytab.
     */
    private boolean promptEnabled = true;
    private boolean useDefaultCache = false;
    private boolean useDefaultKeyTab = false;
    private boolean forwardable = false;
    private boolean proxiable = false;
    private boolean noLocalAddresses = false;
    /**
     * Ticket-cache-only is the starting mode, the value reset restores and parseOptions keeps when
     * the mode option is absent.
     */
    private int loginMode = USE_TICKET_CACHE_ONLY_MODE;
    /**
     * Read once per initialize from the options; when true, login refreshes the Kerberos
     * configuration before authenticating.
     */
    private boolean refreshKrb5Config = false;
    /**
     * Both make login read a password from the shared state; storePassword also allows one retry
     * with a fresh prompt and writes the name and password back after a success.
     */
    boolean storePassword;
    boolean tryFirstPass;
    private static final String unusedStringOne = "";

    private static final String unusedStringTwo = "";
    /**
     * When true, promptForCredentials first shows an information callback before asking for the
     * name and password.
     */
    boolean showInfoMessage;
    /**
     * Set when the password came from the shared state; together with storePassword it lets login
     * swallow a first failure and retry after clearing that password.
     */
    boolean passwordFromSharedState;

    /**
     * Initialize this LoginModule.
     * 
     * <p>
     * 
     * @param subject
     *            - the Subject to be authenticated.
     * 
     * @param callbackHandler
     *            - the CallbackHandler used to prompt for a username and/or
     *            password.
     * 
     * @param sharedState
     *            - state shared with other configured LoginModules.
     * 
     * @param options
     *            - krb5 options specified in the login Configuration for this
     *            particular LoginModule.
     */
    public void initialize(Subject subject,
                           CallbackHandler callbackHandler,
                           Map sharedState,
                           Map options) {
        // Destroy whatever a previous attempt left behind (password, keys, ticket) and restore
        // option defaults before keeping the new references.
        reset();
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
        // equalsIgnoreCase returns false for a null argument, so a missing option leaves the
        // refresh off.
        this.refreshKrb5Config = decode("").equalsIgnoreCase((String) options.get(decode("")));
    }

    /**
     * Authenticate the user.
     * 
     * <p>
     * This method performs the authentication according to the configuration
     * options of this LoginModule.
     * 
     * @return true - if the login succeeded.
     * 
     * @throws LoginException
     */
    public boolean login() throws LoginException {
        // Options are parsed and validated on every login, so unknown keys, bad values,
        // conflicting sources or an unreadable cache or keytab URL fail here with a LoginException
        // before any credentials are requested.
        parseOptions(options);

        // Refresh the Config file, if requested
        if (refreshKrb5Config) {
            try {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                }
                // Reloading the configuration before any request makes changed realm and KDC
                // settings apply to this attempt; a KrbException becomes a LoginException carrying
                // its message.
                Config.refresh();
            } catch (KrbException e) {
                // throw the LoginException as a result
                throw new LoginException(e.getMessage());
            }
        }

        // Get the stored password if the tryFirstPass or storePass is set
        if (tryFirstPass || storePassword) {
            // Only a char[] or a String is accepted as the shared password; a missing entry or any
            // other type is logged and the module falls back to prompting.
            Object sharedPassword =
                sharedState.get(decode(""));
            if (sharedPassword == null) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                }
            } else if (sharedPassword instanceof char[]) {
                // Cloned so that clearPassword later zeroes this module's copy and never the array
                // held in the shared state; toCharArray below likewise yields a separate array.
                password = ((char[]) sharedPassword).clone();
                passwordFromSharedState = true;
            } else if (sharedPassword instanceof String) {
                password = ((String) sharedPassword).toCharArray();
                passwordFromSharedState = true;
            } else {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                }
            }
        }

        // authenticate the user
        try {
            loginSucceeded = authenticate();
        } catch (LoginException e) {
            // A first failure is forgiven only when the password came from the shared state and
            // storePassword is set, so the login can be retried with the user's own input; with
            // tryFirstPass alone the exception propagates.
            if (storePassword && passwordFromSharedState) {
                loginSucceeded = false;
            } else {
                clearPassword();
                throw e;
            }
        } catch (Exception ee) {
            // Any other exception, runtime ones included, is reported as a LoginException built
            // from its toString text after the password is wiped.
            clearPassword();
            throw new LoginException(ee.toString());
        }
        // Retry path: clearing the password sets it to null, so promptForCredentials asks again
        // instead of reusing the shared value; a stale shared password that the KDC rejects thus
        // leads, when prompting is enabled, to one fresh prompt.
        if (!loginSucceeded && storePassword && passwordFromSharedState) {
            clearPassword();
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
            }
            // try the login again but re-prompt or re-derive keys
            try {
                // A second failure is final: the password is wiped and the exception propagates.
                loginSucceeded = authenticate();
            } catch (LoginException lExc) {
                loginSucceeded = false;
                clearPassword();
                throw lExc;
            }
        }

        // A false result, meaning the chosen source yielded nothing without throwing, becomes a
        // false return rather than an exception.
        if (!loginSucceeded) {
            clearPassword();
            return false;
        } else {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
            }
        }

        // Values are written only under keys not yet present, so a name or password put there by
        // an earlier module is never overwritten; the password goes in as a clone because the
        // module's own copy is zeroed just below.
        if (storePassword) {
            try {
                // Save the name to the shared state
                if (userName != null &&
                    !sharedState.containsKey(decode(""))) {
                    sharedState.put(decode(""), userName);
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + userName
                                     + decode(""));
                }

                // Save the password to the shared state
                if (password != null &&
                    !sharedState.containsKey(decode(""))) {
                    sharedState.put(decode(""),
                                    password.clone());
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                    }
                }
            } catch (Exception e) {
                // A failing put, for example on an unmodifiable map, is only logged and does not
                // undo the successful login.
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + e);
                }
            }
        }

        // clean out state
        clearPassword();

        return loginSucceeded;
    }

    /**
     * Zeroes every character before dropping the reference so the password does not linger in the
     * array; with no password it returns at once, which lets every exit path call it freely.
     */
    private void clearPassword() {
        if (password == null) {
            return;
        }
        // erase the password contents
        try {
            Arrays.fill(password, (char) 0);
            password = null;
        } catch (Exception e) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
            }
        }
    }

    /**
     * Returns true once credentials are obtained and turned into the ticket and/or keys fields,
     * false when the chosen source yields nothing, and throws a LoginException when a source fails
     * outright.
     */
    private boolean authenticate() throws LoginException {

        Credentials creds = null;
        switch (loginMode) {

            // Combined mode first needs the long-term keys, derived from a password or read from
            // the keytab; the ticket then comes from the cache if one is configured, otherwise
            // from an AS exchange that uses those keys. For example, a default cache with no
            // keytab configured makes promptEnabled true, so keys are derived from the prompted
            // password and the TGT is read from the cache.
            case USE_TICKET_CACHE_AND_KEYTAB_MODE:
                Credentials serviceCreds = null;
                if (promptEnabled) {
                    // credentials are derived from user's login information
                    serviceCreds = deriveKeysFromPassword();
                } else {
                    // get the credentials from the user configured keytab
                    serviceCreds = getKeyTabCredentials();
                }
                // Without those keys the combined login cannot succeed, so it stops here without
                // trying the cache or the KDC.
                if (serviceCreds == null) {
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        String promptType =
                            (promptEnabled) ? decode("")
                                           : decode("");
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, promptType
                                     + decode(""));
                    }

                    // client credentials are unavailable, so the login fails
                    loginSucceeded = false;
                    return false;
                }
                // use a cached ticket if a ticket cache is configured
                if ((ticketCacheUrl != null)
                    || useDefaultCache) {
                    creds = getTicketFromCache();
                } else { // request a new ticket with keys
                    creds = requestTicketWithKeys(serviceCreds);
                }
                // set the service keys of serviceCreds for this Subject
                if (creds != null) {
                    try {
                        // The keys obtained above are attached to creds so that the key-building
                        // step below finds them whichever way the ticket was obtained.
                        creds.setServiceKeys(serviceCreds.getServiceKeys());
                    } catch (Exception e) {
                        String[] errMsgs = { e.toString() };
                        I18NException.throwLoginException(decode(""),
                                                          errMsgs);
                    }
                }

            break;

            // Ticket-cache-only mode: with prompting a fresh TGT is requested using the password,
            // otherwise the configured or default cache is read.
            case USE_TICKET_CACHE_ONLY_MODE:
                if (promptEnabled) {
                    // new ticket will be requested
                    creds = requestTicketWithPassword();
                } else // get cached ticket
                {
                    creds = getTicketFromCache();
                }
            break;

            // Keytab-only mode yields keys and no ticket: derived from the password when
            // prompting, read from the keytab otherwise.
            case USE_KEYTAB_ONLY_MODE:

                if (promptEnabled) {
                    creds = deriveKeysFromPassword();
                } else {
                    creds = getKeyTabCredentials();
                }
            break;

            default:
                // cannot get here
                // throw a login exception
                Integer[] errMsgs = { new Integer(loginMode) };
                // The unexpected mode number becomes the message argument.
                I18NException.throwLoginException(decode(""), errMsgs);
        }

        // A source that simply has nothing, such as a default cache whose native credentials
        // belong to a different client, ends in false rather than an exception.
        if (creds == null) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
            }
            return false;
        }

        // successful authentication
        try {
            kerberosPrincipal =
                new KerberosPrincipal(creds.getClient().toString());

            // Build the TGT
            if (loginMode == USE_TICKET_CACHE_ONLY_MODE
                || loginMode == USE_TICKET_CACHE_AND_KEYTAB_MODE) {
                // Only the modes that obtain a TGT build a KerberosTicket; every field is copied
                // from creds, including the encoded ticket, the session key and its type, the
                // flags and the time range.
                ticket =
                    new KerberosTicket(
                                       creds.getEncoded(),
                                       kerberosPrincipal,
                                       new KerberosPrincipal(
                                                             creds.getServer().toString()),
                                       creds.getSessionKey().getBytes(),
                                       creds.getSessionKey().getEType(),
                                       creds.getFlags(),
                                       creds.getAuthTime(),
                                       creds.getStartTime(),
                                       creds.getEndTime(),
                                       creds.getRenewTill(),
                                       creds.getClientAddresses());
            }

            // Build the Keys
            if (loginMode == USE_KEYTAB_ONLY_MODE
                || loginMode == USE_TICKET_CACHE_AND_KEYTAB_MODE) {

                // Only the modes that obtain long-term keys build KerberosKey objects, all bound
                // to the same client principal.
                EncryptionKey[] importedKeys = creds.getServiceKeys();

                // ensure importing was a success
                if (importedKeys == null) {
                    // No key array on creds fails the login with a FailedLoginException.
                    I18NException.throwFailedLoginException(decode(""));
                }

                keys = new KerberosKey[importedKeys.length];

                for (int ik = 0; ik < importedKeys.length; ik++) {
                    // A key without a version number is given version 0.
                    Integer keyVersion = importedKeys[ik].getKeyVersionNumber();
                    keys[ik] =
                        new KerberosKey(kerberosPrincipal,
                                        importedKeys[ik].getBytes(),
                                        importedKeys[ik].getEType(),
                                        keyVersion != null ? (keyVersion.intValue()) : 0);
                }
            }
        } // had a successful authentication
        catch (LoginException le) {
            // LoginExceptions, including the FailedLoginException above, pass through unchanged so
            // the generic handler below does not wrap them a second time.
            throw le;
        } catch (Exception e) {
            String[] errMsgs = { e.toString() };
            I18NException.throwFailedLoginException(decode(""), errMsgs);
        }

        // we now have user's TGT, kerberosKey or both
        if (storePassword) {
            // With storePassword, the name that login then writes to the shared state is the
            // principal's full name from the credentials, replacing whatever was typed or
            // configured.
            userName = kerberosPrincipal.getName();
        }

        return true;
    }

    /**
     * The privileged commit and logout actions are handed this module; these static package-level
     * accessors expose its private fields to code in the same package without instance getters.
     */
    static KerberosPrincipal getKerberosPrincipal(Krb5LoginModule aKrb5LoginModule) {
        return aKrb5LoginModule.kerberosPrincipal;
    }

    /**
     * The authentication is considered committed if both LoginModule.login and
     * LoginModule.commit are successful.
     * 
     * @return boolean, indicating whether or not the overall authentication
     *         succeeded.
     * 
     * @throws LoginException
     *             if anything goes wrong.
     */
    public boolean commit() throws LoginException {

        // A failed login leaves nothing to commit; reset destroys any partial state and false
        // reports that this module adds nothing.
        if (loginSucceeded == false) {
            reset();
            return false;
        } else {
            try {
                // The commit work runs under doPrivileged; a checked exception from the action
                // arrives wrapped in PrivilegedActionException and is unwrapped into a
                // LoginException, while any other exception is wrapped directly.
                AccessController.doPrivileged(new CommitAction(this));
            } catch (PrivilegedActionException pae) {
                throw new LoginException(pae.getException().toString());
            } catch (Exception e) {
                throw new LoginException(e.toString());
            }
            // Marked committed only after the action returned normally, so abort and logout undo
            // only committed state.
            commitSucceeded = true;
            return true;
        }
    }

    static Subject getSubject(Krb5LoginModule aKrb5LoginModule) {
        return aKrb5LoginModule.subject;
    }

    static Debug getDebug(Krb5LoginModule aKrb5LoginModule) {
        return aKrb5LoginModule.debug;
    }

    /**
     * Null in keytab-only mode and after reset.
     */
    static KerberosTicket getTicket(Krb5LoginModule aKrb5LoginModule) {
        return aKrb5LoginModule.ticket;
    }

    /**
     * Null in ticket-cache-only mode and after reset; the module's own array is returned.
     */
    static KerberosKey[] getKeys(Krb5LoginModule aKrb5LoginModule) {
        return aKrb5LoginModule.keys;
    }

    // this method is called,
    // if either login or (overall) commit fails
    public boolean abort() throws LoginException {
        // After a successful commit the credentials are undone through logout, which also resets;
        // otherwise a reset alone discards what login produced. The result is true whenever the
        // method returns.
        if (commitSucceeded) {
            logout();
        } else {
            reset();
        }
        return true;
    }

    /**
     * Logout the user.
     * 
     * @return boolean, indicating whether or not the logout succeeded.
     * 
     * @throws LoginException
     *             if anything goes wrong.
     */
    public boolean logout() throws LoginException {
        // The logout action runs only after a successful commit and its Boolean answer becomes the
        // result; reset follows whenever the action returns normally.
        boolean result = true;
        if (commitSucceeded) {
            result =
                ((Boolean) AccessController.doPrivileged(new LogoutAction(this)))
                    .booleanValue();
        }
        reset();
        return result;
    }

    /**
     * Each boolean option follows one pattern: absent keeps the current value, a value matching
     * the first pair of accepted values (compared ignoring case) turns it on, one matching the
     * second pair leaves it off, and anything else throws a LoginException naming the value.
     */
    private void parseOptions(Map pOptions) throws LoginException {

        // Unknown or non-String keys are rejected before any field changes.
        checkOptionKeys(pOptions);

        String val = null;

        // set the debug option, if requested
        val = (String) pOptions.get(decode(""));
        // Parsed first, so the debug messages for the remaining options already follow the new
        // setting; the value either switches every category on or switches debugging off.
        if (val != null) {
            if (val.equalsIgnoreCase(decode(""))
                || val.equalsIgnoreCase(decode(""))) {
                BitSet debugOptions = new BitSet();
                debugOptions.set(Debug.OPTS_ALL);
                debug = new Debug(debugOptions);
            } else if (val.equalsIgnoreCase(decode(""))
                      || val.equalsIgnoreCase(decode(""))) {
                BitSet debugOptions = new BitSet();
                debugOptions.set(Debug.OPTS_OFF);
                debug = new Debug(debugOptions);
            } else {
                String[] errMsgs = { val };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }

            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + val);
            }
        }

        // set the login client name, if requested
        val = (String) pOptions.get(decode(""));
        // A configured name skips the name prompt and selects the cache or keytab entry to use.
        if (val != null) {
            userName = val;
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + userName);
            }
        }

        // set the login mode
        val = (String) pOptions.get(decode(""));
        // The value selects one of the three modes, combined mode being accepted under either of
        // two values; an absent option keeps the current mode.
        if (val != null) {
            if (val.equalsIgnoreCase(decode(""))) {
                loginMode = USE_KEYTAB_ONLY_MODE;
            } else if (val.equalsIgnoreCase(decode(""))) {
                loginMode = USE_TICKET_CACHE_ONLY_MODE;
            } else if (val.equalsIgnoreCase(decode(""))
                      || val.equalsIgnoreCase(decode(""))) {
                loginMode = USE_TICKET_CACHE_AND_KEYTAB_MODE;
            } else {
                String[] errMsgs = { val };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }

            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("")
                             + describeMode(loginMode));
            }
        } else {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("")
                             + describeMode(loginMode)
                             + decode(""));
            }
        }

        // set the krb5 ticket cache URL
        val = (String) pOptions.get(decode(""));
        // A cache URL and the default-cache flag are mutually exclusive; validateConfig rejects
        // both together and opens the URL.
        if (val != null) {
            ticketCacheUrl = val;
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + ticketCacheUrl);
            }
        }

        // set the default ticket cache usage
        val = (String) pOptions.get(decode(""));
        if (val != null) {
            if (val.equalsIgnoreCase(decode(""))
                || val.equalsIgnoreCase(decode(""))) {
                useDefaultCache = true;
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                }
            } else if (val.equalsIgnoreCase(decode(""))
                      || val.equalsIgnoreCase(decode(""))) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                }
            } else {
                String[] errMsgs = { val };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }
        } else {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
            }
        }

        // set the krb5 keyTabUrl
        val = (String) pOptions.get(decode(""));
        // A keytab URL and the default-keytab flag are likewise exclusive, and validateConfig
        // opens the URL.
        if (val != null) {
            keyTabUrl = val;
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + keyTabUrl);
            }
        }

        // set the default keytab usage
        val = (String) pOptions.get(decode(""));
        if (val != null) {
            if (val.equalsIgnoreCase(decode(""))
                || val.equalsIgnoreCase(decode(""))) {
                useDefaultKeyTab = true;
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                }
            } else if (val.equalsIgnoreCase(decode(""))
                      || val.equalsIgnoreCase(decode(""))) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                }
            } else {
                String[] errMsgs = { val };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }
        } else {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
            }
            // default to false
        }

        // set the ticket request options
        kdcOptions = new KDCOptions();
        val = (String) pOptions.get(decode(""));
        if (val != null) {
            if (val.equalsIgnoreCase(decode(""))
                || val.equalsIgnoreCase(decode(""))) {
                forwardable = true;
                // The flag is recorded both in the field, which validateConfig checks, and in
                // kdcOptions, which goes into every AS request; kdcOptions is rebuilt on each
                // parse, so flags from an earlier login do not carry over.
                kdcOptions.set(KDCOptions.FORWARDABLE, true);
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + forwardable);
                }
            } else if (val.equalsIgnoreCase(decode(""))
                      || val.equalsIgnoreCase(decode(""))) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                }
            } else {
                String[] errMsgs = { val };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }
        } else {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("")
                             + forwardable
                             + decode(""));
            }
            // default to false
        }

        val = (String) pOptions.get(decode(""));
        if (val != null) {
            if (val.equalsIgnoreCase(decode(""))
                || val.equalsIgnoreCase(decode(""))) {
                proxiable = true;
                kdcOptions.set(KDCOptions.PROXIABLE, true);
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + proxiable);
                }
            } else if (val.equalsIgnoreCase(decode(""))
                      || val.equalsIgnoreCase(decode(""))) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                }
            } else {
                String[] errMsgs = { val };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }
        } else {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("")
                             + proxiable
                             + decode(""));
            }
            // default to false
        }

        // do we want to include a list of local addresses in the as-req msg
        val = (String) pOptions.get(decode(""));
        // When set, AS requests carry no host addresses; otherwise the local addresses are looked
        // up and included.
        if (val != null) {
            if (val.equalsIgnoreCase(decode(""))
                || val.equalsIgnoreCase(decode(""))) {
                noLocalAddresses = true;
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + noLocalAddresses);
                }
            } else if (val.equalsIgnoreCase(decode(""))
                      || val.equalsIgnoreCase(decode(""))) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                }
            } else {
                String[] errMsgs = { val };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }
        } else {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("")
                             + noLocalAddresses
                             + decode(""));
            }
            // default to false
        }

        // set the store password option
        val = (String) pOptions.get(decode(""));
        if (val != null) {
            if (val.equalsIgnoreCase(decode(""))
                || val.equalsIgnoreCase(decode(""))) {
                storePassword = true;
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("")
                                 + storePassword);
                }
            } else if (val.equalsIgnoreCase(decode(""))
                      || val.equalsIgnoreCase(decode(""))) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
                }
            } else {
                String[] errMsgs = { val };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }
        } else {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("")
                         + storePassword
                         + decode(""));
        }

        // set the try first pass option
        val = (String) pOptions.get(decode(""));
        // validateConfig later refuses this option next to any cache or keytab source.
        if (val != null) {
            if (val.equalsIgnoreCase(decode(""))
                || val.equalsIgnoreCase(decode(""))) {
                tryFirstPass = true;
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + tryFirstPass);
            } else if (val.equalsIgnoreCase(decode(""))
                      || val.equalsIgnoreCase(decode(""))) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
            } else {
                String[] errMsgs = { val };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }
        } else {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("")
                         + tryFirstPass
                         + decode(""));
        }

        // do we show info message
        val = (String) pOptions.get(decode(""));
        if (val != null) {
            if (val.equalsIgnoreCase(decode(""))
                || val.equalsIgnoreCase(decode(""))) {
                showInfoMessage = true;
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + showInfoMessage);
            } else if (val.equalsIgnoreCase(decode(""))
                      || val.equalsIgnoreCase(decode(""))) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
            } else {
                String[] errMsgs = { val };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }
        } else {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("")
                         + showInfoMessage
                         + decode(""));
        }

        // validate the configuration options selected
        validateConfig();

        // determine whether or not to prompt the user
        promptEnabled = isPasswordLogin();
        debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("")
                     + ((promptEnabled) ? decode("")
                                       : decode("")));
    }

    /**
     * Each key must be a String present in knownOptionNames; a key of another type fails the cast
     * and an unknown name fails the lookup, both reported as LoginException.
     */
    private void checkOptionKeys(Map pOptions) throws LoginException {

        Set keys = pOptions.keySet();
        // A null key set is treated as no options.
        if (keys == null) {
            return;
        }
        String aKey = null;
        Iterator keysEnum = keys.iterator();
        while (keysEnum.hasNext()) {
            try {
                aKey = (String) keysEnum.next();
            } catch (Exception e) {
                String[] errMsgs = { e.toString() };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }
            if (!knownOptionNames.containsKey(aKey)) {
                String[] errMsgs = { aKey };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }
        }
    }

    /**
     * Only key membership matters: every value is null, and the map is filled once when the class
     * loads.
     */
    private static HashMap knownOptionNames = new HashMap(16);

    static {
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
        knownOptionNames.put(decode(""), null);
    }

    // reset the values of the class attributes
    private void reset() {

        // Wipes the password first, then destroys keys and ticket; exceptions from destroy are
        // ignored so that reset still reaches the field resets below.
        clearPassword();

        // clear kerberos keys
        if (keys != null) {
            try {
                for (int i = 0; i < keys.length; i++) {
                    keys[i].destroy();
                    keys[i] = null;
                }
            } catch (Exception e) {
            }
            keys = null;
        }

        // clear the kerberos ticket
        if (ticket != null) {
            try {
                ticket.destroy();
            } catch (Exception e) {
            }
            ticket = null;
        }
        // clear the callbacks
        if (callbacks != null) {
            Arrays.fill(callbacks, null);
            callbacks = null;
        }
        // Option-derived fields return to their defaults so the next parseOptions starts clean.
        loginMode = USE_TICKET_CACHE_ONLY_MODE;
        kerberosPrincipal = null;
        userName = null;
        kdcOptions = null;
        ticketCacheUrl = null;
        keyTabUrl = null;
        useDefaultKeyTab = false;
        useDefaultCache = false;
        noLocalAddresses = false;
        promptEnabled = true;
        ticketCacheStream = null;
        keyTabStream = null;
    }

    /**
     * Prompting is needed when the mode's credential source is not configured; parseOptions calls
     * this after validateConfig because it depends on the final mode and sources. Cache-only mode
     * prompts unless a cache URL or the default cache is given; both keytab modes prompt unless a
     * keytab URL or the default keytab is given, so a combined login with only a cache configured
     * still prompts for keys.
     */
    private boolean isPasswordLogin() throws LoginException {
        boolean passwdLogin = false;

        switch (loginMode) {
            case USE_TICKET_CACHE_ONLY_MODE:
                passwdLogin = (ticketCacheUrl == null && !useDefaultCache);
                break;
            case USE_TICKET_CACHE_AND_KEYTAB_MODE:
                passwdLogin = (keyTabUrl == null && !useDefaultKeyTab);
                break;
            case USE_KEYTAB_ONLY_MODE:
                passwdLogin = (keyTabUrl == null && !useDefaultKeyTab);
                break;
            default:
                // throw a login exception
                Integer[] errMsgs = { new Integer(loginMode) };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
        }

        return passwdLogin;

    }

    /**
     * Runs after every option is read because its rules combine options; each broken rule throws a
     * LoginException, and the last step opens the cache and keytab streams.
     */
    private void validateConfig() throws LoginException {
        // validate proper options are selected

        // a ticket cache and a keytab together need the combined mode
        if (loginMode != USE_TICKET_CACHE_AND_KEYTAB_MODE
            && (ticketCacheUrl != null || useDefaultCache)
            &&
            (keyTabUrl != null || useDefaultKeyTab)) {
            I18NException.throwLoginException(decode(""));
        }

        // Each single-source mode refuses the other kind of source.
        if (loginMode == USE_TICKET_CACHE_ONLY_MODE) {
            if (keyTabUrl != null || useDefaultKeyTab) {
                I18NException.throwLoginException(decode(""));
            }
        } else if (loginMode == USE_KEYTAB_ONLY_MODE) {
            if (ticketCacheUrl != null || useDefaultCache) {
                I18NException.throwLoginException(decode(""));
            }
        }

        // A source may be named by URL or by default, not both.
        if (ticketCacheUrl != null && useDefaultCache) {
            I18NException.throwLoginException(decode(""));
        }

        if (keyTabUrl != null && useDefaultKeyTab) {
            I18NException.throwLoginException(decode(""));
        }

        // These flags reach the KDC only through a fresh AS request, so they are refused when the
        // ticket comes from a cache, and in keytab-only mode, which requests no ticket; the second
        // error names the mode in localized form.
        if (forwardable || proxiable) {
            if (ticketCacheUrl != null || useDefaultCache) {
                I18NException.throwLoginException(decode(""));
            }

            if (loginMode == USE_KEYTAB_ONLY_MODE) {
                String[] errMsgs = { getLocalizedString(loginMode) };
                I18NException.throwLoginException(decode(""),
                                                  errMsgs);
            }

        }

        // The address setting also only affects AS requests, so it is refused under the same two
        // conditions.
        if (noLocalAddresses) {
            if (loginMode == USE_KEYTAB_ONLY_MODE) {
                I18NException.throwLoginException(decode(""));
            }
            if (ticketCacheUrl != null || useDefaultCache) {
                I18NException.throwLoginException(decode(""));
            }
        }

        // tryFirstPass is refused next to any cache or keytab source, even in combined mode where
        // a cache still leaves key derivation to the password.
        if (tryFirstPass) {

            if (ticketCacheUrl != null || keyTabUrl != null ||
                useDefaultCache || useDefaultKeyTab) {
                I18NException.throwLoginException(decode(""));
            }

        }

        // validate provided credentials cache refers to a meaningful creds file

        if (ticketCacheUrl != null) {
            try {
                // Opening the stream now proves the URL readable before any authentication, and
                // the open stream is what getTicketFromCache reads later; malformed and unreadable
                // URLs both fail with the URL and the error text.
                ticketCacheStream = (new URL(ticketCacheUrl)).openStream();
            } catch (MalformedURLException urle) {
                I18NException.throwLoginException(decode(""),
                                                  new String[] {
                                                      ticketCacheUrl,
                                                      urle.toString() });

            } catch (IOException ioe) {
                I18NException.throwLoginException(decode(""),
                                                  new String[] {
                                                      ticketCacheUrl,
                                                      ioe.toString() });
            }
        }

        // validate provided keytab refers to a meaningful keytab file

        if (keyTabUrl != null) {
            try {
                // The keytab stream opened here is the one getKeyTabCredentials reads when no
                // default keytab is used.
                keyTabStream = (new URL(keyTabUrl)).openStream();
            } catch (MalformedURLException urle2) {
                I18NException.throwLoginException(decode(""),
                                                  new String[] {
                                                      keyTabUrl,
                                                      urle2.toString() });
            } catch (IOException ioe2) {
                I18NException.throwLoginException(decode(""),
                                                  new String[] {
                                                      keyTabUrl,
                                                      ioe2.toString() });
            }
        }
    }

    /**
     * Performs a password-based AS exchange for the principal built by promptForCredentials and
     * returns the resulting TGT credentials.
     */
    private Credentials requestTicketWithPassword() throws LoginException,
                    FailedLoginException {

        Credentials creds = null;

        // request a new ticket

        promptForCredentials();

        try {

            debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + principal);

            // get the kdc realm
            String kdcRealm = principal.getRealmString();
            // The realm decides both the TGS principal and which KDCs are contacted, so a
            // principal without one cannot proceed; this LoginException, like every failure below,
            // is rethrown as FailedLoginException by the handlers at the end.
            if (kdcRealm == null) {
                throw new LoginException(decode("") + principal);
            }

            // The target is the realm's ticket-granting service, named by a constant prefix
            // followed by the realm.
            PrincipalName tgsName =
                new PrincipalName(decode("") + kdcRealm);

            // The same password buffer is passed both when building the request and when reading
            // the reply.
            StringBuffer sb = new StringBuffer();
            sb.append(password);

            HostAddresses hostAddresses = null;
            // Local addresses are included unless the option to omit them is set.
            if (!noLocalAddresses) {
                hostAddresses = HostAddresses.getLocalAddresses();
            }
            KrbAsReq asReq =
                new KrbAsReq(
                             sb,
                             kdcOptions,
                             principal,
                             tgsName,
                             null,
                             null,
                             null,
                             null,
                             hostAddresses,
                             null);

            // send the request to a KDC of the realm
            asReq.sendToRealm(kdcRealm);

            // read the reply
            KrbAsRep asReply = asReq.getReply(sb);

            // process the reply
            creds = asReply.getCreds();

        } catch (KrbException e) {
            // Stack traces are printed only when credential debugging is on.
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                e.printStackTrace();
            }
            I18NException.throwFailedLoginException(decode(""),
                                                    new String[] { e.toString() });
        } catch (Exception e) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                e.printStackTrace();
            }
            I18NException.throwFailedLoginException(decode(""),
                                                    new String[] { e.toString() });
        }
        debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
        return creds;
    }

    /**
     * Requests a TGT using long-term keys held by pCreds instead of a password, as combined mode
     * does when no cache is configured.
     */
    private Credentials requestTicketWithKeys(Credentials pCreds)
                    throws LoginException, FailedLoginException {
        Credentials tickets = null;
        try {
            PrincipalName pn = pCreds.getClient();
            String userRealm = pn.getRealmString();
            // A realm is required to name the KDC principal and pick the KDCs; this
            // FailedLoginException passes through the handler below unchanged.
            if (userRealm == null) {
                String[] errMsgs = { pn.toString() };
                I18NException.throwFailedLoginException(decode(""),
                                                        errMsgs);
            }
            PrincipalName kdcPName =
                new PrincipalName(decode("") + userRealm);
            kdcPName.setRealm(userRealm);
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + pn);
            // get the encryption keys to send as et-info A.K.A salts
            EncryptionKey[] toLookForSalts = pCreds.getServiceKeys();

            // ensure pCreds has keys/salts to use with acquire
            if (toLookForSalts == null || toLookForSalts.length == 0) {
                I18NException.throwFailedLoginException(decode(""));
            }
            // The first key is the one handed to the request builder.
            EncryptionKey salt = toLookForSalts[0];

            // collect the unique etypes of the keys for the as-req
            Vector tmpPermitted = new Vector(toLookForSalts.length);
            // Collects each encryption type once, in first-seen order, as the allowed types for
            // the request; keys of types A, B, A give the list A, B.
            for (int k = 0; k < toLookForSalts.length; k++) {
                Integer thisEType =
                    new Integer(toLookForSalts[k].getEType());
                // Vector.indexOf compares with equals, so two Integer objects of the same value
                // count as duplicates.
                if (tmpPermitted.indexOf(thisEType) == -1) {
                    tmpPermitted.add(thisEType);
                }
            }
            Integer[] tmpObjArray = new Integer[0];
            tmpObjArray = (Integer[]) tmpPermitted.toArray(tmpObjArray);
            // Unboxed into the int array form the request constructor takes.
            int[] encryptionAlgorithms = new int[tmpObjArray.length];
            for (int k = 0; k < encryptionAlgorithms.length; k++) {
                encryptionAlgorithms[k] = tmpObjArray[k].intValue();
            }

            HostAddresses hostAddresses = null;
            if (!noLocalAddresses) {
                hostAddresses = HostAddresses.getLocalAddresses();
            }

            KrbAsReq asReq =
                new KrbAsReq(
                             salt, // this is the first of the encryption keys
                             kdcOptions,
                             pn,
                             kdcPName,
                             null,
                             null,
                             null,
                             encryptionAlgorithms,
                             hostAddresses,
                             null);

            // send the request to a KDC of the realm
            asReq.sendToRealm(userRealm);
            // read the reply, trying each key in turn
            KrbAsRep asReply = null;
            KrbCryptoException lastTry = null;
            // Each key is tried in order until one decrypts the reply; a crypto failure just moves
            // on to the next. With three keys where the first two fail, the reply is read with the
            // third and the loop stops.
            for (int tries = 0; tries < toLookForSalts.length; tries++) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("")
                             + EncryptedData.encTypeToString(toLookForSalts[tries].getEType()));
                try {
                    asReply = asReq.getReply(toLookForSalts[tries]);
                    break;
                } catch (KrbCryptoException enctypScrewed) {
                    lastTry = enctypScrewed;
                }
            }
            // If no key worked, the last crypto failure is rethrown and then reported as
            // FailedLoginException by the handlers below.
            if (asReply == null) {
                if (lastTry != null) {
                    throw lastTry;
                }
                I18NException.throwFailedLoginException(decode(""));
            }

            // process the reply
            tickets = asReply.getCreds();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
        } catch (FailedLoginException le) {
            throw le;
        } catch (KrbException e) {
            String[] errMsgs = { e.toString() };
            I18NException.throwFailedLoginException(decode(""),
                                                    errMsgs);
        } catch (Exception e) {
            String[] errMsgs = { e.toString() };
            I18NException.throwFailedLoginException(decode(""),
                                                    errMsgs);
        }
        return tickets;
    }

    /**
     * This method gets the TGT from the configured ticket cache, or from the
     * default cache and then the native credentials.
     * 
     * @return Credentials the cached credentials, or null if none were found.
     */
    private Credentials getTicketFromCache() throws
                                                                   FailedLoginException {
        // Returns the TGT from the configured or default cache for the configured or prompted
        // name, or null when none matches.
        debug.out(Debug.OPTS_CAT_CREDENTIAL,
                  decode("") + userName);
        try {

            // With no userName, no client name is passed to the lookup.
            PrincipalName cachePrincipal = null;
            if (userName != null) {
                cachePrincipal = new PrincipalName(userName);
            }

            Credentials aCreds = null;
            // The default cache is read with no explicit location; if that yields nothing, the
            // platform's native credentials are tried, and they are discarded when a configured
            // name differs from their client.
            if (useDefaultCache) {
                aCreds =
                    Credentials.acquireTGTFromCache(cachePrincipal,
                                                    (String) null);
                // fall back to the native credentials
                if (aCreds == null) {
                    aCreds = Credentials.getDefaultNativeCreds();
                    if (cachePrincipal != null) {
                        PrincipalName tmpName = aCreds.getClient();
                        if (!tmpName.equals(cachePrincipal)) {
                            aCreds = null;
                            debug.out(Debug.OPTS_CAT_CREDENTIAL,
                                      decode("")
                                                     + tmpName
                                                     + decode("")
                                                     + cachePrincipal
                                                     + decode(""));
                        }
                    }
                }
            } else {
                // A configured cache is read from the stream validateConfig opened.
                aCreds =
                    Credentials.acquireTGTFromCache(cachePrincipal,
                                                    ticketCacheStream);
            }

            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                if (aCreds != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                              decode(""));
                } else if (userName != null) {

                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                              decode("")
                                             + userName);
                } else {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                              decode(""));
                }
            }
            // null means no usable ticket, which authenticate treats as a failed login without an
            // exception; any exception becomes FailedLoginException.
            return aCreds;
        } catch (KrbException e) {
            String[] errMsgs = { e.toString() };
            I18NException.throwFailedLoginException(decode(""),
                                                    errMsgs);
        } catch (Exception e) {
            String[] errMsgs = { e.toString() };
            I18NException.throwFailedLoginException(decode(""),
                                                    errMsgs);
        }
        return null;
    }

    /**
     * This method gets the service's credentials from the configured keytab,
     * or from the default keytab.
     * 
     * @exception FailedLoginException if reading the keytab fails
     */
    private Credentials getKeyTabCredentials() throws
                                                                      FailedLoginException {
        debug.out(Debug.OPTS_CAT_CREDENTIAL,
                  decode("")
                                 + userName);
        try {
            // we just want keys for the service
            Credentials kCreds = null;
            // The default keytab is searched by the name string; a configured keytab is read from
            // the stream validateConfig opened, looking the name up as a host-based service
            // principal, or with no principal when no name was given.
            if (useDefaultKeyTab) {
                kCreds = Credentials.getServiceCreds(userName, (File) null);
            } else {
                PrincipalName servicePrinc = null;
                // only need the servicePrinc for the keys
                if (userName != null) {
                    servicePrinc =
                        new PrincipalName(userName,
                                          PrincipalName.KRB_NT_SRV_HST);
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                        decode("")
                            + servicePrinc);
                }

                kCreds =
                    Credentials.getServiceCreds(servicePrinc, keyTabStream);
            }

            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                if (kCreds != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                              decode(""));
                } else if (userName != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                              decode("")
                                             + userName);
                } else {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                              decode(""));
                }
            }
            // This method runs only when prompting is off, which isPasswordLogin allows only with
            // a keytab source configured; a null result fails the login without an exception,
            // while any exception becomes FailedLoginException.
            return kCreds;
        } catch (Exception e) {
            String[] errMsgs = { e.toString() };
            I18NException.throwFailedLoginException(decode(""),
                                                    errMsgs);
        }
        return null;
    }

    /* this method derives keys from the user's login information */
    private Credentials deriveKeysFromPassword() throws LoginException {

        // Builds Credentials holding only the principal and keys derived from the password, which
        // authenticate uses as the long-term keys or for an AS request.
        promptForCredentials();
        debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + principal);

        EncryptionKey toLookForSalt = null;
        Credentials credentials = null;
        // get the list of etypes that we support and derive a key for each
        int[] encryptionAlgorithms;
        try {
            // One key is derived per encryption type the configuration lists, each salted with the
            // principal's salt; with no list a single key is made without naming a type. Two
            // configured types give two keys, and requestTicketWithKeys later tries each to
            // decrypt the reply.
            encryptionAlgorithms =
                Config.getInstance().defaultEtype(decode(""));
            if (encryptionAlgorithms == null
                || encryptionAlgorithms.length == 0) {
                toLookForSalt =
                    new EncryptionKey(String.valueOf(password),
                                      principal.getSalt());
                credentials =
                    new Credentials(principal, toLookForSalt);
            } else {
                EncryptionKey[] testToLookForSalts =
                    new EncryptionKey[encryptionAlgorithms.length];

                for (int k = 0; k < testToLookForSalts.length; k++) {
                    testToLookForSalts[k] =
                        new EncryptionKey(String.valueOf(password),
                                          principal.getSalt(),
                                          encryptionAlgorithms[k]);
                }
                credentials =
                    new Credentials(principal, testToLookForSalts);
            }
        } catch (Exception krbe) {
            // Any failure becomes a LoginException carrying the exception's text.
            String[] errMsgs = { krbe.toString() };
            I18NException.throwLoginException(decode(""),
                                              errMsgs);
        }
        return credentials;
    }

    /**
     * This method prompts the user for the principal name and password.
     * 
     * @exception LoginException if no callback handler is set, or the user
     *            input is missing or cannot be obtained
     */
    private void promptForCredentials() throws LoginException {
        // With prompting off there is nothing to ask, so name and password stay as configured.
        if (!promptEnabled) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(""));
            return;
        }

        // check whether we have a valid callback handler
        if (callbackHandler == null) {
            // A handler is needed only from here on, so a missing one fails just the logins that
            // must prompt.
            throw new LoginException(decode("")
                                     + ((userName == null) ? decode("")
                                                          : " ")
                                     + decode(""));
        }

        // set up the prompts and callbacks
        String tmpPrincipal = null;
        PasswordCallback passwdCallback = null;

        // One single-slot array is reused for each callback, so the handler sees one request per
        // call.
        Callback[] passwdCallbacks = new Callback[1];

        // The information message is optional: any failure showing it is logged and the prompt
        // continues.
        if (showInfoMessage == true) {
            try {
                TextOutputCallback processingInfo =
                    new TextOutputCallback(
                            TextOutputCallback.INFORMATION,
                            decode(""));
                passwdCallbacks[0] = processingInfo;
                callbackHandler.handle(passwdCallbacks);
            } catch (Exception e) {
                // continue processing
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decode("") + e);
            }
        }

        // prompt for a username, if necessary
        try {
            // CALLBACK: Requesting username
            if (userName == null) {
                // The name is asked for only when none was configured.
                NameCallback nameCallback =
                    new NameCallback(decode(""));
                passwdCallbacks[0] = nameCallback;
                callbackHandler.handle(passwdCallbacks);

                userName = nameCallback.getName();
            }

            // turn a user provided name into a principal
            if (userName != null) {
                // Ticket-cache-only mode treats the name as an ordinary user principal; the other
                // modes, which need long-term keys, parse it as a host-based service name.
                int nameType =
                    (loginMode == USE_TICKET_CACHE_ONLY_MODE) ? PrincipalName.KRB_NT_PRINCIPAL
                                   : PrincipalName.KRB_NT_SRV_HST;

                principal = new PrincipalName(userName, nameType);
            } else {
                // A handler that returns no name ends the login.
                I18NException.throwLoginException(decode(""));
            }

            // CALLBACK: Requesting password
            if (principal == null) {
                I18NException.throwLoginException(decode(""));
            }
            // A password already taken from the shared state skips this prompt.
            if (password == null) {
                String promptKey = null;
                tmpPrincipal = principal.toString();
                // the prompt depends on the length of the principal name
                if (tmpPrincipal.length() > 40) {
                    // Principal strings longer than 40 characters use the first prompt text and
                    // others the second: a 41-character name takes the first, a 40-character one
                    // the second.
                    promptKey = decode("");
                } else {
                    promptKey = decode("");
                }
                String passwordPrompt = PropertyResource.getGeneralInstance()
                                    .getFormattedString(promptKey,
                                                        new String[] {
                                                            tmpPrincipal });
                passwdCallback = new PasswordCallback(passwordPrompt, false);
                passwdCallbacks[0] = passwdCallback;
                callbackHandler.handle(passwdCallbacks);
                char[] tmpPassword = passwdCallback.getPassword();
                if (tmpPassword == null) {
                    // a missing password fails the login
                    I18NException.throwLoginException(decode(""));
                }
                // Copied into the module's own array so that the finally block can clear the
                // callback's copy without losing the password.
                password = new char[tmpPassword.length];
                System.arraycopy(tmpPassword,
                                 0,
                                 password,
                                 0,
                                 tmpPassword.length);
            }
        } catch (LoginException le) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                le.printStackTrace();
            }
            throw le;
        } catch (Exception e) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                e.printStackTrace();
            }
            // Other failures, such as IOException or UnsupportedCallbackException from the
            // handler, become LoginException with their text.
            throw new LoginException(e.toString());
        } finally {
            // The callback's internal copy is cleared on every exit, success or failure.
            if (passwdCallback != null) {
                passwdCallback.clearPassword();
            }
        }
    }

    /**
     * This method returns a localized string representation of login options.
     * 
     * @param aMode The login option (loginModule).
     */
    private String getLocalizedString(int aMode) {
        String retString = null;
        // Localized mode names come from the general property resource and appear in
        // validateConfig's error message; an unknown mode is formatted with its number.
        PropertyResource msg = PropertyResource.getGeneralInstance();
        switch (aMode) {

            case USE_TICKET_CACHE_ONLY_MODE:
                retString = msg.getString(decode(""));
            break;

            case USE_TICKET_CACHE_AND_KEYTAB_MODE:
                retString = msg.getString(decode(""));
            break;

            case USE_KEYTAB_ONLY_MODE:
                retString = msg.getString(decode(""));
            break;

            default:
                retString =
                    msg.getFormattedString(decode(""),
                                           new Integer[] { new Integer(aMode) });
            break;
        }

        return retString;
    }

    /**
     * Non-localized mode name for debug output, with the number appended for an unknown mode.
     */
    private String describeMode(int aMode) {
        switch (aMode) {

            case USE_TICKET_CACHE_ONLY_MODE:
                return decode("");

            case USE_TICKET_CACHE_AND_KEYTAB_MODE:
                return decode("");

            case USE_KEYTAB_ONLY_MODE:
                return decode("");

            default:
                return decode("")
                       + aMode;

        }

    }

    /**
     * Mode numbers are only compared, never computed on; ticket-cache-only is the starting value
     * of the field and the one reset restores.
     */
    private static final int USE_TICKET_CACHE_ONLY_MODE = 1;
    private static final int USE_TICKET_CACHE_AND_KEYTAB_MODE = 0;
    private static final int USE_KEYTAB_ONLY_MODE = 2;

    // decodes an obfuscated string constant
	private static String decode(String s) {
		// Works on a fresh character array, so the argument string is left unchanged and the
		// result has the same length.
		char[] value = s.toCharArray();
		int len = value.length;
		int i = 0;
		while ( i < len ) {
			int key;
			// The key depends only on the position modulo 5, so the same five keys repeat along
			// the string; XOR is its own inverse, so applying the routine twice restores the
			// input.
			switch ( i % 5 ) {
			case 3:
				key = 0x2f;
				break;
			case 1:
				key = 0x62;
				break;
			case 0:
				key = 0x32;
				break;
			case 2:
				key = 0x6b;
				break;
			default:
				key = 0x7;
				break;
			}
			value[i] = (char) ( value[i] ^ key );
			i++;
		}
		return new String( value );
	}
}
