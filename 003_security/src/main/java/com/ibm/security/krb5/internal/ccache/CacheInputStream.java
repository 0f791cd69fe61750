/*
 * Parses a credentials cache stream one piece at a time. Callers call readVersion first, then
 * readCacheHeader for version 0x0504, then readPrincipal for the default principal and
 * readCredential for each entry. The version read first decides the layout every later call
 * follows: whether name types are present, whether the key type is doubled and whether integers
 * are byte-swapped. Most counts, lengths and times go through read16 and read32, so the swap
 * decision applies to them uniformly, and a negative or short length ends in EOFException.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KrbDataInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * Reads a credentials cache file (versions 0x0501 to 0x0504): the version,
 * the header (0x0504), the default principal and then one credential after
 * another. Versions 0x0501 and 0x0502 hold their integers in the byte order
 * of the host, the others in big-endian order.
 * @see CacheOutputStream
 */
public class CacheInputStream extends KrbDataInputStream {
    /**
     * 1284 is 0x0504, so until readVersion is called, principals and keys follow the 0x0504 layout
     * and no bytes are swapped.
     */
    private int version = 1284;
    private boolean swap; // integers in little-endian order

    public CacheInputStream(InputStream is) {
        super(is);
    }

    public int readVersion() throws IOException {
        version = super.readVersion();
        // Only 0x0501 and 0x0502 (below 1283, that is 0x0503) use host order, so swapping is
        // needed only when that order is little-endian; on a big-endian host they are read as they
        // are.
        swap = version < 1283 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        return version;
    }

    public CacheHeader readCacheHeader() throws IOException {
        // The 16-bit total length of the tagged fields is read without swap and that many bytes
        // are skipped; only 0x0504, which never swaps, has a header.
        readBytes(readInt(2));
        return new CacheHeader();
    }

    public PrincipalName readPrincipal() throws IOException, KrbException {
        int type = 0;
        // Version 0x0501 stores no name type, so the type stays 0 there.
        if (version != 1281) {
            type = read32();
        }
        int count = read32();
        if (version == 1281) {
            // For example, a 0x0501 count of 3 means a realm and two name components.
            count--; // the count included the realm
        }
        String realm = readString();
        // Checked after the realm is read; a negative count, including a 0x0501 count of 0, is
        // treated as a truncated file.
        if (count < 0) {
            throw new EOFException();
        }
        Vector names = new Vector();
        for (int i = 0; i < count; i++) {
            names.add(readString());
        }
        PrincipalName name = new PrincipalName((String[])names.toArray(new String[0]), type);
        name.setRealm(new Realm(realm));
        return name;
    }

    public Credential readCredential() throws IOException, KrbException {
        Credential c = new Credential();
        c.cname = readPrincipal();
        c.realm = c.cname.getRealm();
        c.serverName = readPrincipal();
        int keyType = read16();
        if (version == 1283) {
            read16(); // version 3 writes the key type twice
        }
        c.key = new EncryptionKey(keyType, readData());
        c.authtime = readTime();
        c.startTime = readTime();
        c.endTime = readTime();
        c.renewTill = readTime();
        // A single unswapped byte; any nonzero value counts as true.
        c.isEncInSKey = readInt(1) != 0;
        int bits = read32();
        boolean[] flags = new boolean[32];
        // Bit 0 is the most significant bit of the word: 0x40800000 sets flags[1] and flags[8].
        for (int i = 0; i < 32; i++) {
            flags[i] = (bits & (0x80000000 >>> i)) != 0;
        }
        c.flags = new TicketFlags(flags);
        Vector addrs = new Vector();
        // A count of zero or below reads no addresses, and caddr is then left null rather than
        // empty.
        for (int i = read32(); i > 0; i--) {
            addrs.add(new HostAddress(read16(), readData()));
        }
        if (!addrs.isEmpty()) {
            c.caddr = new HostAddresses((HostAddress[])addrs.toArray(new HostAddress[0]));
        }
        int count = read32();
        // Without authorization data both arrays stay null; each entry is a 16-bit type followed
        // by length-prefixed bytes.
        if (count > 0) {
            c.authDataTypes = new int[count];
            c.authData = new byte[count][];
            for (int i = 0; i < count; i++) {
                c.authDataTypes[i] = read16();
                c.authData[i] = readData();
            }
        }
        // Two length-prefixed tickets follow, and either may come back null.
        c.ticket = readTicket();
        c.secondTicket = readTicket();
        return c;
    }

    // a ticket, or null if there is none or it is no ticket (a configuration entry)
    private Ticket readTicket() throws IOException {
        byte[] data = readData();
        if (data.length == 0) {
            return null;
        }
        try {
            // A ticket that fails to decode becomes null, so the rest of the file can still be
            // read.
            return new Ticket(data);
        } catch (Asn1Exception | RealmException | IOException e) {
            return null;
        }
    }

    private KerberosTime readTime() throws IOException {
        // Seconds are unsigned 32-bit, so 0xFFFFFFFF gives 4294967295, not -1; 0 means unset and
        // yields null.
        long seconds = read32() & 0xffffffffL;
        return seconds == 0 ? null : new KerberosTime(seconds * 1000L);
    }

    private String readString() throws IOException {
        return new String(readData(), "UTF-8");
    }

    private byte[] readData() throws IOException {
        // Every data field is a 32-bit length followed by that many bytes; strings are such bytes
        // decoded as UTF-8.
        return readBytes(read32());
    }

    private byte[] readBytes(int length) throws IOException {
        // A negative length, or fewer bytes than requested as at end of stream, raises
        // EOFException instead of returning partial data.
        byte[] bytes = length < 0 ? null : readNBytes(length);
        if (bytes == null || bytes.length < length) {
            throw new EOFException();
        }
        return bytes;
    }

    private int read16() throws IOException {
        int v = readInt(2);
        // For example, bytes 17 00 read as 0x1700 become 0x0017, which is 23, when swapped; the
        // mask keeps the result unsigned.
        return swap ? Short.reverseBytes((short)v) & 0xffff : v;
    }

    private int read32() throws IOException {
        int v = readInt(4);
        return swap ? Integer.reverseBytes(v) : v;
    }
}
