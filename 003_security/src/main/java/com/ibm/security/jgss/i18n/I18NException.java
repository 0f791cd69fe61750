/*
 * Static helpers that each look up a message by key in PropertyResource's exception resource,
 * format it with any arguments, and throw the named exception type. The shorter overloads pass
 * null arguments. Each method always throws, but because they are declared void the compiler
 * cannot tell this. Callers such as GSSCredentialImpl.element therefore follow the call with
 * ordinary code.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages are looked up by key in the
 * exception resource.
 */
public final class I18NException {

    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private I18NException() {
    }

    /**
     * Returns the message for the key, formatted with the arguments if
     * there are any.
     */
    private static String message(String key, Object[] args) {
        return PropertyResource.getExceptionInstance().getFormattedString(key, args);
    }

    public static void throwGSSException(int major, int minor, String key)
        throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key,
                                         Object[] args) throws GSSException {
        // The major and minor codes are passed through unchanged; only the text comes from the
        // resource.
        throw new GSSException(major, minor, message(key, args));
    }

    /**
     * @param literal true when <code>message</code> is already the text
     *        of the message rather than a key
     */
    public static void throwGSSException(int major, int minor, String message,
                                         boolean literal) throws GSSException {
        // With literal true the text is used as-is and never looked up, so text that is not a key
        // can be passed.
        throw new GSSException(major, minor,
                               literal ? message : message(message, null));
    }

    public static void throwException(String key) throws Exception {
        throwException(key, null);
    }

    public static void throwException(String key, Object[] args)
        throws Exception {
        // Throws a plain Exception, so callers must declare throws Exception.
        throw new Exception(message(key, args));
    }

    public static void throwIOException(String key) throws IOException {
        throwIOException(key, null);
    }

    public static void throwIOException(String key, Object[] args)
        throws IOException {
        throw new IOException(message(key, args));
    }

    public static void throwLoginException(String key) throws LoginException {
        throwLoginException(key, null);
    }

    public static void throwLoginException(String key, Object[] args)
        throws LoginException {
        throw new LoginException(message(key, args));
    }

    public static void throwFailedLoginException(String key)
        throws FailedLoginException {
        throwFailedLoginException(key, null);
    }

    public static void throwFailedLoginException(String key, Object[] args)
        throws FailedLoginException {
        throw new FailedLoginException(message(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        // Unchecked, like the unsupported-operation and security helpers below, so callers need no
        // throws clause.
        throw new IllegalArgumentException(message(key, args));
    }

    /**
     * Only the key form exists here and below, so these messages cannot take arguments.
     */
    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key, null));
    }

    public static void throwSecurityException(String key) {
        throw new SecurityException(message(key, null));
    }
}
