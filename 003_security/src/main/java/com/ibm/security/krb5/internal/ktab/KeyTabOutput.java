package com.ibm.security.krb5.internal.ktab;

/**
 * Marks the classes that handle the key table file format
 * (versions 0x0501 and 0x0502).
 */
public interface KeyTabOutput {
}
