package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

/**
 * A Kerberos time (RFC 4120 KerberosTime, a GeneralizedTime in whole
 * seconds) in milliseconds, with the microseconds that messages carry
 * beside it (cusec, susec).
 */
public class KerberosTime {

	private long time;

	/** The microseconds below the millisecond. */
	private int micro;

	/** The time 0 ("19700101000000Z"), which a KDC reads as "as late as allowed". */
	public KerberosTime() {
	}

	public KerberosTime(long millis) {
		time = millis;
	}

	public KerberosTime(Date date) {
		time = date.getTime();
	}

	/** The current time when now is true, else time 0. */
	public KerberosTime(boolean now) {
		if (now)
			time = System.currentTimeMillis();
	}

	public KerberosTime(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_GeneralizedTime)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		time = encoding.getGeneralizedTime().getTime();
	}

	public static KerberosTime parse(DerInputStream data, byte explicitTag, boolean optional)
		throws Asn1Exception, IOException {
		DerValue der = Krb5.explicitValue(data, explicitTag, optional);
		return der == null ? null : new KerberosTime(der);
	}

	/** The GeneralizedTime, whole seconds. */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream out = new DerOutputStream();
		out.putGeneralizedTime(new Date(time));
		return out.toByteArray();
	}

	/** Milliseconds since 1970. */
	public long getTime() {
		return time;
	}

	public Date toDate() {
		return new Date(time);
	}

	/** The microseconds within the second (0 to 999999). */
	public int getMicroSeconds() {
		return (int) (((time % 1000) + 1000) % 1000) * 1000 + micro;
	}

	/** Sets the microseconds within the second (0 to 999999). */
	public void setMicroSeconds(int usec) {
		time = time - (((time % 1000) + 1000) % 1000) + usec / 1000;
		micro = usec % 1000;
	}

	/** True when this time is within the allowed clock skew of now. */
	public boolean inClockSkew() {
		return Math.abs(time - System.currentTimeMillis()) <= getClockSkew() * 1000L;
	}

	/** True when this time is later than t by more than the allowed clock skew. */
	public boolean greaterThanWRTClockSkew(KerberosTime t) {
		return time - t.time > getClockSkew() * 1000L;
	}

	public boolean equals(Object o) {
		return o instanceof KerberosTime && time == ((KerberosTime) o).time
			&& micro == ((KerberosTime) o).micro;
	}

	public int hashCode() {
		return (int) (time ^ (time >>> 32)) + micro;
	}

	/** The allowed clock skew in seconds, read like the replay cache reads it; 300 if unset. */
	private static int getClockSkew() {
		try {
			int skew = Config.getInstance().getDefaultIntValue("", "");
			return skew == Integer.MIN_VALUE ? 300 : skew;
		} catch (KrbException e) {
			return 300;
		}
	}
}
