package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 4 (0x0504) cache file. {@link CacheInputStream#readCacheHeader}
 * skips its tagged fields (tag 1: KDC time offset) by their total length; none is parsed.
 */
public class CacheHeader {
}
