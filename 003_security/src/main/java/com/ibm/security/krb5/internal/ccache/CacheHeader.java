package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 4 (0x0504) cache file; its tagged fields (tag 1:
 * KDC time offset) are read and not kept.
 */
public class CacheHeader {
}
