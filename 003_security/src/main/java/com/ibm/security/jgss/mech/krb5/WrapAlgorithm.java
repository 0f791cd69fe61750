package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;

import org.ietf.jgss.GSSException;

/**
 * The sign and seal algorithms of a MIC or wrap token. Internal ids: sign
 * 2 = DES MAC MD5, 5 = HMAC SHA1 DES3-KD, 4 = HMAC MD5 ARCFOUR; seal 6 = DES,
 * 8 = DES3-KD, 7 = ARCFOUR. On the wire (RFC 1964, RFC 4757) they are
 * SGN_ALG 00 00, 04 00, 11 00 and SEAL_ALG 00 00, 02 00, 10 00.
 */
class WrapAlgorithm {

    private static final int[] SIGN_IDS = { 2, 5, 4 };

    private static final int[] SEAL_IDS = { 6, 8, 7 };

    private static final byte[] WIRE = { 0x00, 0x04, 0x11 };

    private static final byte[] SEAL_WIRE = { 0x00, 0x02, 0x10 };

    private int signAlg;

    private int sealAlg;

    WrapAlgorithm(int signAlg, int sealAlg) {
        this.signAlg = signAlg;
        this.sealAlg = sealAlg;
    }

    int getSignAlgorithm() {
        return signAlg;
    }

    byte[] getSignAlgorithmBytes() {
        return new byte[] { WIRE[index(SIGN_IDS, signAlg)], 0 };
    }

    byte[] getSealAlgorithmBytes() {
        return new byte[] { SEAL_WIRE[index(SEAL_IDS, sealAlg)], 0 };
    }

    /**
     * Returns the internal id of the wire SGN_ALG.
     */
    static int parseSignAlgorithm(byte[] sgnAlg) throws GSSException {
        for (int i = 0; i < WIRE.length; i++) {
            if (sgnAlg[0] == WIRE[i] && sgnAlg[1] == 0) {
                return SIGN_IDS[i];
            }
        }
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "",
                                        new Integer[] { new Integer(sgnAlg[0] & 0xff) });
        return -1;
    }

    private static int index(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return 0;
    }

    public String toString() {
        return signAlg + "/" + sealAlg;
    }
}
