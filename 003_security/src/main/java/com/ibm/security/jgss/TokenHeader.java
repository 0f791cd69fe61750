package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of a GSS token (RFC 2743 3.1): tag 0x60, the DER length of
 * what follows, the DER encoded mechanism Oid, then the mechanism token.
 */
public class TokenHeader {

    private Oid mech;

    private byte[] token;

    private int mechTokenLen;

    /**
     * Reads the framing from the stream, which is left at the start of the
     * mechanism token.
     */
    public TokenHeader(InputStream in) throws GSSException {
        try {
            if (in.read() != 0x60) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "");
            }
            int len = DerValue.readLength(in);
            mech = new Oid(in);
            mechTokenLen = len - mech.getDER().length;
            if (mechTokenLen < 0) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "");
            }
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "",
                                            new String[] { e.toString() });
        }
    }

    /**
     * Frames the mechanism token for the mechanism.
     */
    public TokenHeader(Oid mech, byte[] token) {
        this.mech = mech;
        this.token = token;
        this.mechTokenLen = token.length;
    }

    public Oid getMechanism() {
        return mech;
    }

    public int getMechTokenLen() {
        return mechTokenLen;
    }

    /**
     * Writes the framed token and returns the number of bytes written.
     */
    public int asn1Encode(OutputStream out) throws GSSException {
        byte[] oid = oidBytes(mech);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(0x60);
        DerValue.writeLength(buf, oid.length + token.length);
        buf.write(oid, 0, oid.length);
        buf.write(token, 0, token.length);
        try {
            buf.writeTo(out);
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "",
                                            new String[] { e.toString() });
        }
        return buf.size();
    }

    /**
     * Returns the length of the framed token.
     */
    public int getEncodedLength() throws GSSException {
        return getHeaderSize(mech, token.length) + token.length;
    }

    /**
     * Returns the size of the framing around a mechanism token of the given length.
     */
    public static int getHeaderSize(Oid mech, int mechTokenLen) throws GSSException {
        int inner = oidBytes(mech).length + mechTokenLen;
        ByteArrayOutputStream len = new ByteArrayOutputStream();
        DerValue.writeLength(len, inner);
        return 1 + len.size() + oidBytes(mech).length;
    }

    private static byte[] oidBytes(Oid mech) throws GSSException {
        if (mech == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "");
        }
        return mech.getDER();
    }
}
