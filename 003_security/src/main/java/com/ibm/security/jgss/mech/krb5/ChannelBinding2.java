package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

/**
 * Channel bindings as the checksum of an AP-REQ carries them (RFC 1964
 * 1.1.1): the MD5 hash of the initiator and acceptor address types,
 * lengths and addresses and the application data, all lengths as 4
 * little-endian bytes; 16 zero bytes when there are no bindings.
 */
class ChannelBinding2 {

    private static final int AF_INET = 2;

    private static final int AF_INET6 = 24;

    private static final int AF_NULLADDR = 255;

    private ChannelBinding binding;

    private byte[] encoded;

    ChannelBinding2(ChannelBinding binding) {
        this.binding = binding;
    }

    /** The encoding of absent bindings. */
    static byte[] getDefaultEncoded() {
        return new byte[16];
    }

    /** Computes the hash of the bindings. */
    void prepare() throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, binding.getInitiatorAddress());
        write(out, binding.getAcceptorAddress());
        byte[] data = binding.getApplicationData();
        writeBytes(out, data == null ? new byte[0] : data);
        try {
            encoded = MessageDigest.getInstance("MD5").digest(out.toByteArray());
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    byte[] getEncoded() {
        return encoded;
    }

    /**
     * Returns true if the acceptor has no bindings or if its bindings hash to
     * the bytes the initiator sent.
     */
    static boolean matches(ChannelBinding2 local, byte[] received) throws GSSException {
        if (local == null) {
            return true;
        }
        local.prepare();
        return Arrays.equals(local.getEncoded(), received);
    }

    /** The initiator address as a Kerberos host address, or null. */
    HostAddress getAddress() {
        InetAddress addr = binding.getInitiatorAddress();
        return addr == null ? null : new HostAddress(type(addr), addr.getAddress());
    }

    private static int type(InetAddress addr) {
        return addr instanceof Inet6Address ? AF_INET6 : AF_INET;
    }

    private static void write(ByteArrayOutputStream out, InetAddress addr) {
        byte[] type = GssToken.intToBytes(addr == null ? AF_NULLADDR : type(addr));
        out.write(type, 0, 4);
        writeBytes(out, addr == null ? new byte[0] : addr.getAddress());
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        out.write(GssToken.intToBytes(bytes.length), 0, 4);
        out.write(bytes, 0, bytes.length);
    }
}
