package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.LocalSeqNumber;
import com.ibm.security.krb5.internal.SeqNumber;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.rcache.AuthTime;
import com.ibm.security.krb5.internal.rcache.ReplayCache;
import com.ibm.security.util.DerValue;

import java.io.File;
import java.io.IOException;

/**
 * This class encapsulates a Kerberos AP-REQ message. A KRB_AP_REQ message
 * contains the authentication information that a client sends to a server or
 * intermediate to authenticate itself.
 */
public class KrbApReq {

	private static ReplayCache replayCache =
		new ReplayCache();

	private KerberosTime authenticatorTime;

	private int microSeconds;

	private Authenticator authenticator;

	private Credentials credentials;

	private APReq apReq;

	private EncTicketPart encTicketPart;
	private byte[] message;

	/**
	 *  Client: Creates a KrbApReq object by filling in the necessary fields
	 *  of the KRB_AP_REQ message using information from the input credentials.
	 *  @param credentials The client credentials.
	 *  @param mutualRequired True if the client requests mutual
	 *         authentication; False otherwise.
	 *  @param useSessionKey     True if the session subkey to be used; False if
	 *         the session key to be used.
	 *  @param useSequenceNumber     True if the sequence number is to be used
	 *         in KRB-SAFE or KRB-PRIV messages; False otherwise.
	 */
	public KrbApReq(Credentials credentials,
	                                boolean mutualRequired,
	                                boolean useSessionKey,
	                                boolean useSequenceNumber)
	throws 	Asn1Exception,
			KrbCryptoException,
			KrbException,
			IOException {
		this(credentials, mutualRequired, useSessionKey, useSequenceNumber, null);
	}

	public KrbApReq(Credentials credentials,
	                                boolean mutualRequired,
	                                boolean useSessionKey,
	                                boolean useSequenceNumber,
	                                Checksum checksum)
	throws 	Asn1Exception,
			KrbCryptoException,
			KrbException,
			IOException {
		// option 2: mutual authentication required
		APOptions options = mutualRequired ? new APOptions(2) : new APOptions();
		EncryptionKey subKey = useSessionKey ? new EncryptionKey(credentials.getSessionKey()) : null;
		LocalSeqNumber seqNum = null;
		if (useSequenceNumber) {
			seqNum = new LocalSeqNumber();
		}
		initFromCredentials(options, credentials, checksum, subKey, seqNum, null);
	}

	/**
	 * Creates a KrbApReq object from the ASN.1 encoding of the message.
	 * @param apReqEncoding  The ASN.1 encoding of the KRB_AP_REQ message.
	 * @param serviceKey      The secret key of the server that uses this
	 *        KrbApReq object to authenticate the client.
	 */
	public KrbApReq(byte[] apReqEncoding, EncryptionKey serviceKey)
        throws KrbException, IOException {
		message = apReqEncoding;
		if (apReq == null)
			parseMessage();
		validateRequest(serviceKey, null);
	}

	/**
	 * Creates a KrbApReq object from the DER value of the message.
	 * @param value the DER value of the KRB_AP_REQ message.
	 * @param serviceKey the secret key of the server.
	 */
	public KrbApReq(
		DerValue value,
		EncryptionKey serviceKey)
		throws KrbException, IOException {
		message = value.toByteArray();
		if (apReq == null)
			parseApReq(value);
		validateRequest(serviceKey, null);
	}

	/**
	 *  Client: Creates a KrbApReq object by filling in the necessary fields
	 *  of the KRB_AP_REQ message using information from the input credentials.
	 *  @param options The AP options requested by the client.
	 *  @param credentials      The client credentials.
	 *  @param checksum  The checksum of the application data.
	 *  @param subKey  The session subkey to be used.
	 *  @param seqNumber  The sequence number to be used in KRB-SAFE or KRB-PRIV
	 *         messages.
	 *  @param authorization_data
	 */
	public KrbApReq(APOptions options,
        Credentials credentials,
	                                Checksum checksum,
	                                EncryptionKey subKey,
	                                SeqNumber seqNumber,
	                                AuthorizationData authorization_data)
	throws
	    KrbException,
	    IOException {

		initFromCredentials(options, credentials, checksum, subKey, seqNumber,
			authorization_data);
	}

	/**
	 *  Creates a KrbApReq object by filling in the necessary fields
	 *  of the KRB_AP_REQ message using information from the input values.
	 *  @param options The AP options requested by the client.
	 *  @param ticket The ticket sent to this server.
	 *  @param realm Realm of the client who initiate this message.
	 *  @param name Name of the client who initiate this message.
	 *  @param checksum The checksum of the application data.
	 *  @param cTime Client's timestamp when this message is initiated.
	 *  @param subKey The session subkey to be used.
	 *  @param seqNumber The sequence number to be used in KRB-SAFE or KRB-PRIV
	 *         messages.
	 *  @param authorization_data
	 */
	public KrbApReq(APOptions options,
	                                Ticket ticket,
	                                EncryptionKey key,
	                                Realm realm,
	                                PrincipalName name,
	                                Checksum checksum,
	                                KerberosTime cTime,
	                                EncryptionKey subKey,
	                                SeqNumber seqNumber,
	                                AuthorizationData authorization_data)
	throws 	Asn1Exception,
			IOException,
			KdcErrException,
			KrbCryptoException {

		initFromTicket(options, ticket, key, realm, name, checksum, cTime,
			       subKey, seqNumber, authorization_data);
	}

	/*package*/ KrbApReq(APOptions options,
	                                Ticket ticket,
					EncryptionKey key,
					Realm realm,
	                                PrincipalName name,
	                                Checksum checksum,
	                                KerberosTime cTime,
	                                EncryptionKey subKey,
	                                SeqNumber seqNumber,
	                                AuthorizationData authorization_data,
					int usage)
	throws 	Asn1Exception,
			IOException,
			KdcErrException,
			KrbCryptoException{

		initFromTicketWithUsage(options, ticket, key, realm, name, checksum, cTime,
			       subKey, seqNumber, authorization_data, usage);
		message = apReq.asn1Encode();

	}

	/**
	 * Server: Parses the given KRB_AP_REQ encoding and validates it with the
	 * service credentials.
	 * @param applData The encoded KRB_AP_REQ message.
	 * @param cred Service credentials. May be null, in which case the default
	 *        service credentials are used.
	 * @param address Client's IP address. May be null.
	 */
	public KrbApReq(byte[] applData, Credentials cred, HostAddress address) throws KrbException, IOException {

		if (applData == null)
			I18NException.throwIllegalArgumentException(
				xorString(""));
		if (cred == null) {
			cred = Credentials.getServiceCreds((String) null, (File) null);
			if (cred == null) {
				throw new KrbException(
					45,
					xorString(""),
					null);
			}
		}
		message = applData;
		parseApReq(new DerValue(applData));
		validateWithServiceKey(cred, address);
	}

	private void initFromCredentials(APOptions options,
	                                Credentials cred,
	                                Checksum checksum,
	                                EncryptionKey key,
	                                SeqNumber seqNumber,
	                                 AuthorizationData  authorization_data)
	                                throws KrbException, IOException {
		authenticatorTime = new KerberosTime(true);
		initFromTicket(options, cred.ticket, cred.sessionKey, cred.client.getRealm(),
			       cred.client, checksum, authenticatorTime,
			       key, seqNumber, authorization_data);
	}

	private void initFromTicket(APOptions options,
	                                Ticket ticket,
	                                EncryptionKey encKey,
	                                Realm clientRealm,
	                                PrincipalName clientPrincipal,
	                                Checksum checksum,
	                                KerberosTime authTime,
	                                EncryptionKey key,
	                                SeqNumber seqNumber,
	                                AuthorizationData  authorization_data)
	throws 	Asn1Exception,
			IOException,
			KdcErrException,
			KrbCryptoException {

		buildApReq(options,  ticket, encKey, clientRealm,clientPrincipal,
			       checksum, authTime, key, seqNumber,  authorization_data);

		message = apReq.asn1Encode();
	}

	void parseMessage() throws KrbException, IOException {
		parseApReq(new DerValue(message));
	}

	void parseApReq(DerValue apReqEncoding)
		throws KrbException, IOException {
		apReq = null;

		try {
			apReq = new APReq(apReqEncoding);
		} catch (Asn1Exception e) {
			apReq = null;
			KRBError err = new KRBError(apReqEncoding);
			String eText;
			if (err.eText != null && err.eText.length() > 0
					&& err.eText.charAt(err.eText.length() -1) == 0)
				eText = err.eText.substring(0, err.eText.length() -1);
			else
				eText = err.eText;
			throw new KrbException(err.errorCode, eText, true);
		}
	}

	/**
	 * Validates the client's ApReq message in the server side and reads in the,
	 * client principal and session key.
	 * It first decrypts the Ticket using the given server key.
	 * The decrypted info is used to decrypt the authenticator which contains
	 * the client's info. All the info can then be retrieved by the various
	 * methods in this class.
	 * @param serverKey The secret key of the server that uses this
	 *        KrbApReq object to authenticated a client.
	 * @param clientAddress The optional IP address of the client. This
	 *        is used to decide whether the address in the Kerberos ticket
	 *        is used to check against the given client address or not.
	 */
	void validateRequest(EncryptionKey serverKey,
	                                HostAddress clientAddress)
	throws KrbException, IOException {

		Ticket ticket = apReq.getTicket();
		byte[] ticketBytes = null;

		// first decrypt the ticket
		boolean desEncType = EncryptedData.isDesEncType(serverKey.getEType());
		if (desEncType) {
			byte[] decrypted = ticket.getEncryptedPart().decrypt(serverKey, 2);
			ticketBytes = ticket.getEncryptedPart().reset(decrypted, true);
		} else
			ticketBytes = ticket.getEncryptedPart().decrypt(serverKey, 2);
		encTicketPart = new EncTicketPart(ticketBytes);

		// Next decrypt the authenticator
		EncryptionKey sessionKey = encTicketPart.getEncryptionKey();
		EncryptedData authenticator_encrypted =  apReq.getEncryptedAuthenticator();
		byte[] authenticatorBytes = null;
		if (desEncType) {
			authenticatorBytes = authenticator_encrypted.reset(authenticator_encrypted.decrypt(sessionKey, 11), true);
		} else
			authenticatorBytes = authenticator_encrypted.decrypt(sessionKey, 11);
		authenticator = new Authenticator(authenticatorBytes);

		// Check timestamps.
		authenticatorTime = authenticator.getTime();
		microSeconds = authenticator.getMicroSeconds();
		authenticatorTime.setMicroSeconds(microSeconds);

		// check the client's realm
		authenticator.getClient().setRealm(authenticator.getRealm());

		ticket.getServer().setRealm(ticket.getRealm());

		encTicketPart.getClient().setRealm(encTicketPart.getClientRealm());
		// reset the default realm to the ticket's realm
		Config config = Config.getInstance();
		config.resetDefaultRealm(ticket.getRealm().toString());

		// KRB_AP_ERR_BADMATCH
		if (!(authenticator.getClient().equals(encTicketPart.getClient())))
			throw new KrbApErrException(36);

		// KRB_AP_ERR_SKEW
		if (!authenticator.getTime().inClockSkew())
			throw new KrbApErrException(37);

		AuthTime rcache_rep =
			new AuthTime(
				authenticatorTime.getTime(),
				microSeconds);

		String cname =
			authenticator.getClient().toString();
		// KRB_AP_ERR_REPEAT
		if (replayCache.get(
			rcache_rep,
			cname)
			!= null)
			throw new KrbApErrException(34);
		replayCache.put(
			cname,
			rcache_rep);

		// check the client's address if it's specified in the ticket
		HostAddresses  tAddresses = encTicketPart.getClientAddresses();
		if (! (clientAddress == null || tAddresses == null)) {
			// check if the client address is in the list and decide if the
			// client host address is accepted by the list of TAddresses
			// (KRB_AP_ERR_BADADDR)
			if (clientAddress == null)
				throw new KrbApErrException(38);
			else {
				if (!tAddresses.inList(clientAddress))
					throw new KrbApErrException(38);
			}
		}

		// check the period of time the ticket is valid.

		// get the start time present in the ticket.
		KerberosTime now = new KerberosTime(true);
		KerberosTime sTime = encTicketPart.getStartTime();
		KerberosTime eTime = encTicketPart.getEndTime();

		// check if the ticket period is a period in the future (KRB_AP_ERR_TKT_NYV)
		if (sTime != null && sTime.greaterThanWRTClockSkew(now))
			throw new KrbApErrException(33);

		// or the ticket contains the invalid flag (flag 7)
		if (encTicketPart.getTicketFlags().get(7))
			throw new KrbApErrException(33);

		// The ticket has expired if the end time is before now (KRB_AP_ERR_TKT_EXPIRED).
		if (eTime != null && now.greaterThanWRTClockSkew(eTime))
			throw new KrbApErrException(32);

		// create the credential instance for the session
		// set the start time for this credential

		credentials = new Credentials(ticket,
			authenticator.getClient(),
			ticket.getServer(),
			sessionKey,
			null,
			   encTicketPart. getAuthTime(),
			   sTime,
			   eTime,
			   encTicketPart.getRenewableTillTime(),
			   tAddresses);

		if (Krb5Debug.on(Krb5Debug.KDC))
			new Krb5Debug(xorString("") + Thread.currentThread().getName() + xorString("")).out(Krb5Debug.KDC, xorString(""));

	}

	/**
	 *
	 * @return the credentials
	 */
	public Credentials getCreds() {
		return credentials;
	}

	KerberosTime getAuthTime() {
		return authenticatorTime != null ? authenticatorTime : authenticator.getTime();
	}

	int getMicroSeconds() {
		return microSeconds;
	}

	/**
	 * @return the AP options
	 */
	APOptions getOptions() throws KrbException, IOException {
		if (apReq == null)
			parseMessage();
		return apReq != null ? apReq.getOptions() : null;
	}

	/**
	 * Checks if client requires mutual authentication.
	 * @return true if client requires mutual authentication; false otherwise.
	 */
	public boolean getMutualAuthRequired() throws KrbException, IOException {
		if (apReq == null)
			parseMessage();
		return (apReq != null) ?
			       (apReq.getOptions().get(2)) : false;

	}

	/**
	 * checks if Kerberos session key is used in this KrbApReq object.
	 * @return true if session key is used; false otherwise.
	 */
	boolean useSessionKey() throws KrbException, IOException {
		if (apReq == null)
			parseMessage();
		return (apReq != null) ?
			       (apReq.getOptions().get(1)) : false;

	}

	/**
	 * Retrieves the subsession key.
	 * @return the subsession key; or null if none is specified.
	 */
	public EncryptionKey getSubKey() {
		return authenticator.getSubKey();
	}

	/**
	 * Retrieves the sequence number.
	 * @return the sequence number; or null if none is specified.
	 */
	public Integer getSeqNumber() {
		return authenticator.getSeqNumber();
	}

	/**
	 * Retrieves the application checksum.
	 * @return the checksum; or null if none is specified.
	 */
	public Checksum getChecksum() {
		return authenticator.getChecksum();
	}

	/**
	 * Retrieves the DER encoding of the this KrbApReq message.
	 * @return the bytes of the DER encoding is returned.
	 */
	public byte[] getMessage() {
		return message;
	}

	/**
	 *Retrieves the client's principal name from the credentials.
	 * @returns the principal name.
	 */
	public PrincipalName getClient() {
		return credentials.getClient();
	}

	private void buildApReq(APOptions options,
	                                    Ticket ticket,
	                                    EncryptionKey encKey,
	                                    Realm clientRealm,
	                                    PrincipalName clientPrincipal,
	                                    Checksum cksum,
	                                    KerberosTime cTime,
	                                    EncryptionKey key,
	                                    SeqNumber seqNumber,
	                                    AuthorizationData authorization_data)

	throws 	Asn1Exception,
			IOException,
			KdcErrException,
			KrbCryptoException {
		Integer seqNum = null;
		if (seqNumber != null)
			seqNum = new Integer(seqNumber.current());

		authenticator = new Authenticator(
				clientRealm,
				clientPrincipal,
				cksum,
				cTime.getMicroSeconds(),
				cTime,
				key,
				seqNum,
				authorization_data);
		byte[] authenticatorBytes = authenticator.asn1Encode();
		EncryptedData authenticator_encrypted =null;
		if (EncryptedData.isDesEncType(encKey.getEType())){
			authenticator_encrypted = new EncryptedData(encKey, authenticatorBytes, 11);
		} else {
			authenticator_encrypted = new EncryptedData(encKey, authenticatorBytes, 11);
		}
		apReq = new APReq(options, ticket, authenticator_encrypted);
	}

	private void initFromTicketWithUsage(APOptions options,
	                                Ticket ticket,
	                                EncryptionKey encKey,
	                                Realm clientRealm,
	                                PrincipalName clientPrincipal,
	                                Checksum checksum,
	                                KerberosTime authTime,
	                                EncryptionKey key,
	                                SeqNumber seqNumber,
	                                AuthorizationData  authorization_data,
					int usage)
	throws 	Asn1Exception,
			IOException,
			KdcErrException,
			KrbCryptoException {

		Integer seqNum = null;
		if (seqNumber != null)
			seqNum = new Integer(seqNumber.current());

		authenticator = new Authenticator(
				clientRealm,
				clientPrincipal,
				checksum,
				authTime.getMicroSeconds(),
				authTime,
				key,
				seqNum,
				authorization_data);

		byte[] authenticatorBytes = authenticator.asn1Encode();
		EncryptedData authenticator_encrypted = new EncryptedData(encKey, authenticatorBytes, usage);
		apReq = new APReq(options, ticket, authenticator_encrypted);

	}

	private void validateWithServiceKey(Credentials cred, HostAddress address) throws KrbException, IOException {
		int eType = apReq.getTicket().getEncryptedPart().getEType();
		EncryptionKey serverKey = cred.getServiceKey(eType);
		if (serverKey == null)
			throw new KrbException(45, xorString(""), new Integer[]{new Integer(eType)});

		validateRequest(serverKey, address);
	}
	/**
	 * Returns EncTicketPart.
	 * @returns EncTicketPart.
	 */
	public EncTicketPart getEncTicketPart() {
		return encTicketPart;
	}

	// Reverses the XOR masking of a string constant.
	private static String xorString(String s) {
		char[] charBuf = s.toCharArray();
		int len = charBuf.length;

		int i = 0;
		while (i < len) {
			switch (i % 5) {
				case 0: charBuf[i] ^= '\''; break;
				case 1: charBuf[i] ^= 'p'; break;
				case 2: charBuf[i] ^= 'e'; break;
				case 3: charBuf[i] ^= 'C'; break;
				default: charBuf[i] ^= 'E'; break;
			}
			i++;
		}

		return new String(charBuf);
	}
}
