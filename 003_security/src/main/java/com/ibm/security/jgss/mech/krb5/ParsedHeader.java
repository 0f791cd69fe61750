package com.ibm.security.jgss.mech.krb5;

/**
 * The fixed fields of a received MIC or wrap token.
 */
class ParsedHeader {

    final int sgnAlgId;

    /** The encrypted sequence number. */
    final byte[] sndSeq;

    final byte[] sgnCksum;

    ParsedHeader(int sgnAlgId, byte[] header, byte[] sndSeq, byte[] sgnCksum) {
        this.sgnAlgId = sgnAlgId;
        this.sndSeq = sndSeq;
        this.sgnCksum = sgnCksum;
    }
}
