/*
 * Carries the encrypted part of an AP reply and converts it to and from the [APPLICATION 15] DER
 * form.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_AP_REP message (RFC 4120 5.5.2):
 * <pre>
 * AP-REP ::= [APPLICATION 15] SEQUENCE {
 *         pvno [0] INTEGER (5), msg-type [1] INTEGER (15),
 *         enc-part [2] EncryptedData -- EncAPRepPart }
 * </pre>
 */
public class APRep {

	public EncryptedData encPart;

	public APRep(EncryptedData encPart) {
		this.encPart = encPart;
	}

	public APRep(byte[] data) throws Asn1Exception, IOException {
		this(new DerValue(data));
	}

	public APRep(DerValue encoding) throws Asn1Exception, IOException {
		// The header is left to Krb5.messageData with msg-type 15; only enc-part [2] may follow
		// it, and any trailing bytes are refused.
		DerInputStream data = Krb5.messageData(encoding, 15);
		encPart = EncryptedData.parse(data, (byte)0x02, false);
		if (data.available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		// The header comes first, then enc-part [2], wrapped in application tag 15 (0x0F), the
		// layout the DER constructor reads.
		Krb5.putMessageHeader(bytes, 15);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x02), encPart.asn1Encode());
		return Krb5.applicationEncoding(0x0F, bytes);
	}
}
