/*
 * Serializes a default principal and its credentials in the layout CacheInputStream reads, for a
 * format version fixed at construction. Callers call writeHeader once and then writeCredential for
 * each entry. Every field goes out in the order the reader expects, and put16 and put32 apply the
 * same swap rule as the reader.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.util.KrbDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Writes a credentials cache file in the format that CacheInputStream reads.
 * @see CacheInputStream
 */
public class CacheOutputStream extends KrbDataOutputStream {
    private final boolean swap; // integers in little-endian order

    /**
     * Writes format version 0x0503.
     */
    public CacheOutputStream(OutputStream os) {
        this(os, 1283);
    }

    public CacheOutputStream(OutputStream os, int version) {
        super(os);
        // formatVersion decides the principal layout, the doubled key type and whether writeHeader
        // adds a header.
        formatVersion = version;
        // Same rule as the reader: only versions below 0x0503 on a little-endian host are
        // byte-swapped.
        swap = version < 1283 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Writes the version, an empty header (version 0x0504) and the
     * default principal.
     */
    public void writeHeader(PrincipalName p) throws IOException {
        writeVersion(formatVersion);
        if (formatVersion == 1284) {
            // An empty header: a zero total length for the tagged fields, so no KDC time offset is
            // stored.
            write16(0);
        }
        writePrincipal(p);
    }

    public void writeCredential(Credential c) throws IOException, Asn1Exception {
        writePrincipal(c.cname);
        writePrincipal(c.serverName);
        put16(c.key.getEType());
        // Version 0x0503 repeats the key type, as the reader expects.
        if (formatVersion == 1283) {
            put16(c.key.getEType());
        }
        writeData(c.key.getBytes());
        writeTime(c.authtime);
        writeTime(c.startTime);
        writeTime(c.endTime);
        writeTime(c.renewTill);
        write8(c.isEncInSKey ? 1 : 0);
        // Only the first 32 flags fit, and bit 0 goes to the top, so flags 1 and 8 give
        // 0x40800000.
        int bits = 0;
        boolean[] flags = c.flags.toBooleanArray();
        for (int i = 0; i < flags.length && i < 32; i++) {
            if (flags[i]) {
                bits |= 0x80000000 >>> i;
            }
        }
        put32(bits);
        // A null address list is written as a count of zero, which the reader turns back into
        // null.
        HostAddress[] addrs = c.caddr == null ? new HostAddress[0] : c.caddr.getAddresses();
        put32(addrs.length);
        for (int i = 0; i < addrs.length; i++) {
            put16(addrs[i].getAddrType());
            writeData(addrs[i].getAddress());
        }
        // Null authorization data is written as a count of zero; authData must have at least as
        // many entries as authDataTypes.
        int count = c.authDataTypes == null ? 0 : c.authDataTypes.length;
        put32(count);
        for (int i = 0; i < count; i++) {
            put16(c.authDataTypes[i]);
            writeData(c.authData[i]);
        }
        writeTicket(c.ticket);
        writeTicket(c.secondTicket);
    }

    private void writePrincipal(PrincipalName p) throws IOException {
        String[] names = p.getNameStrings();
        // Version 0x0501 has no name type and counts the realm as a name, so two components are
        // written as 3.
        if (formatVersion == 1281) {
            put32(names.length + 1);
        } else {
            put32(p.getNameType());
            put32(names.length);
        }
        writeData(p.getRealmString().getBytes("UTF-8"));
        for (int i = 0; i < names.length; i++) {
            writeData(names[i].getBytes("UTF-8"));
        }
    }

    private void writeTicket(Ticket t) throws IOException, Asn1Exception {
        // A missing ticket becomes an empty field, which the reader maps back to null.
        writeData(t == null ? new byte[0] : t.asn1Encode());
    }

    private void writeTime(KerberosTime t) throws IOException {
        // Milliseconds are truncated to whole seconds, so 1500 ms is written as 1, and null
        // becomes 0, which the reader treats as unset.
        put32(t == null ? 0 : (int)(t.getTime() / 1000));
    }

    private void writeData(byte[] data) throws IOException {
        put32(data.length);
        write(data);
    }

    private void put16(int v) throws IOException {
        write16(swap ? Short.reverseBytes((short)v) : v);
    }

    private void put32(int v) throws IOException {
        write32(swap ? Integer.reverseBytes(v) : v);
    }
}
