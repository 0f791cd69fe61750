package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 4 (0x0504) cache file: its tagged fields as read,
 * each a 2-byte tag, a 2-byte length and the data (tag 1: KDC time offset).
 */
public class CacheHeader {
    private final byte[] fields;

    CacheHeader(byte[] fields) {
        this.fields = fields;
    }
}
