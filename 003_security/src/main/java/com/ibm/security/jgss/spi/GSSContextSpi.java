/*
 * Declares what a mechanism's security context must do: exchange tokens to set up the context,
 * protect and check messages, and take option requests and report the state that was agreed on.
 * Each per-message operation comes in two forms. One works on a slice of an array, given as
 * buffer, offset and length, and returns bytes. The other reads from an input stream and writes to
 * an output stream. The org.ietf.jgss MessageProp passed to these methods carries the quality of
 * protection and the privacy state of each message.
 */
package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A mechanism's security context. Context tokens are passed without the
 * GSS token header, which the caller adds and removes.
 */
public interface GSSContextSpi {

    /** Returns the next token for the peer, or null; is may be null on the first call. */
    byte[] initSecContext(InputStream is, int mechTokenSize) throws GSSException;

    /**
     * The acceptor side of initSecContext; it reads a token that has no GSS header from is and
     * returns the reply token for the initiator, or null.
     */
    byte[] acceptSecContext(InputStream is, int mechTokenSize) throws GSSException;

    boolean isEstablished();

    void dispose() throws GSSException;

    /**
     * Returns the largest message length whose wrap token, for this qop and confidentiality
     * choice, fits in maxTokenSize bytes.
     */
    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

    byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

    void wrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

    void unwrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException;

    void getMIC(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    /** Verifies a MIC token (first triple) over a message (second triple). */
    void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
            int msgLen, MessageProp msgProp) throws GSSException;

    /**
     * The stream form of verifyMIC; the token and the message come from two separate streams.
     */
    void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
            throws GSSException;

    void requestMutualAuth(boolean state) throws GSSException;

    void requestReplayDet(boolean state) throws GSSException;

    void requestSequenceDet(boolean state) throws GSSException;

    void requestCredDeleg(boolean state) throws GSSException;

    void requestAnonymity(boolean state) throws GSSException;

    void requestConf(boolean state) throws GSSException;

    void requestInteg(boolean state) throws GSSException;

    void requestLifetime(int lifetime) throws GSSException;

    void setChannelBinding(ChannelBinding cb) throws GSSException;

    boolean getCredDelegState();

    boolean getMutualAuthState();

    boolean getReplayDetState();

    boolean getSequenceDetState();

    boolean getAnonymityState();

    boolean isTransferable() throws GSSException;

    /**
     * Tells whether wrap and getMIC can already be used, which may be true before isEstablished
     * is.
     */
    boolean isProtReady();

    boolean getConfState();

    boolean getIntegState();

    int getLifetime();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    Oid getMech() throws GSSException;

    GSSCredentialSpi getDelegCred() throws GSSException;

    void setNegMechs(Oid[] mechs, GSSCredential credential) throws GSSException;
}
