package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A DES or DES3 token read from a stream: kind 2 reads one framed token,
 * kind 1 the message up to the end of the stream.
 */
class DesStreamWrapToken extends DesWrapToken {

    DesStreamWrapToken(int kind, InputStream in, MessageProp prop, int replayCount, boolean initiator,
                       EncryptionKey key, WrapAlgorithm alg) throws GSSException {
        super(kind, in, prop, replayCount, initiator, key, alg);
    }
}
