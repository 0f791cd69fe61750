package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * This class encapsulates a Kerberos AS-REP message. A KRB_AS_REP message
 * contains credentials/ticket message issued by a KDC to a client in response
 * to KrbAsReq message.
 *
 * @see KrbTgsReq
 * @see KrbAsReq
 * @see Credentials
 */
public class KrbAsRep extends KrbKdcRep {

	private ASRep reply;
	private Credentials creds;

	/**
	 * Creates a KrbAsRep message
	 * @param asRepEmessage The ASN.1 encoding of the AS-REP message.
	 * @param key The key to decrypt the encrypted part of the KrbAsRep message.
	 * @param request The AS request this message replies to.
	 * @exception KrbException
	 * @exception Asn1Exception
	 * @exception IOException
	 */
	KrbAsRep(byte[] asRepEmessage,
	                            EncryptionKey key,
	                            KrbAsReq request)
	throws 	KrbException,
			Asn1Exception,
			IOException {
		if (key == null)
			throw new KrbException(400);

		DerValue encoding = new DerValue(asRepEmessage);
		ASReq asReq = request.getAsReq();
		KRBError err = null;
		ASRep rep = null;
		try {
			rep = new ASRep(encoding);
		} catch (Asn1Exception e) {
			err = new KRBError(encoding);
			String eText;
			if (err.eText != null && err.eText.length() > 0) {
				if (err.eText.charAt(err.eText.length() -1) == 0)
					eText = err.eText.substring(0, err.eText.length() -1);
				else
					eText = err.eText;
			} else
				eText = "";
			if (eText.equals(""))
				throw new KrbException(err.errorCode);
			else
				throw new KrbException(err.errorCode, eText, true);
		}
		EncASRepPart enc_part = null;
		byte[] encRepPartBytes = null;
		if (EncryptedData.isDesEncType(key.getEType())) {
			encRepPartBytes =  rep.encPart.decrypt(key, 3);
			encRepPartBytes = rep.encPart.reset(encRepPartBytes, true);
		} else {
			encRepPartBytes = rep.encPart.decrypt(key, 3);
		}
		enc_part = new EncASRepPart(new DerValue(encRepPartBytes));

		rep.ticket.getServer().setRealm(rep.ticket.getRealm());
		rep.encKDCRepPart = enc_part;
		//check for error
		check(
			asReq,
			rep);

		// convert to Credentials type only after all the checkings have passed.
		creds = new Credentials(
			rep.ticket,
			asReq.getRequestBody().getClient(),
			rep.ticket.getServer(),
			enc_part.key,
			enc_part.flags,
			enc_part.authtime,
			enc_part.starttime,
			enc_part.endtime,
			enc_part.renewTill,
			enc_part.caddr);

		if (Krb5Debug.on(Krb5Debug.AS)) {
			Krb5Debug dbg = new Krb5Debug(xorString("") + Thread.currentThread().getName() + xorString(""));
			dbg.out(Krb5Debug.AS, xorString("") +  asReq.getRequestBody().getClient().getNameString());
			dbg.out(Krb5Debug.AS, xorString("") +  EncryptedData.encTypeToString(enc_part.key.getEType()));
		}
		reply=rep;
	}

	/**
	 * Returnes the credentials contained in this KrbAsRep.
	 * @returns The received credentials object
	 */
	public Credentials getCreds() {
		return creds;
	}

	public com.ibm.security.krb5.internal.ccache.Credential
	toCcacheCredential() {
		return new com.ibm.security.krb5.internal.ccache.Credential(reply);
	}


	// Reverses the XOR masking of a string constant.
	private static String xorString(String s) {
		char[] charBuf = s.toCharArray();
		int len = charBuf.length;

		int i = 0;
		while (i < len) {
			switch (i % 5) {
				case 0: charBuf[i] ^= '\021'; break;
				case 1: charBuf[i] ^= 'e'; break;
				case 2: charBuf[i] ^= 'D'; break;
				case 3: charBuf[i] ^= '|'; break;
				default: charBuf[i] ^= '\020'; break;
			}
			i++;
		}

		return new String(charBuf);
	}
}
