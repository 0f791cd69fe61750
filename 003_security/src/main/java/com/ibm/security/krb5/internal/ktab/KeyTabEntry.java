package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;

/**
 * One entry of a key table: a principal and one of its keys.
 */
public class KeyTabEntry {
    PrincipalName service;
    KerberosTime timestamp;
    int keyVersion;
    int keyType;
    byte[] keyBlock;

    public KeyTabEntry(PrincipalName service, Realm realm, KerberosTime timestamp,
                       int keyVersion, int keyType, byte[] keyBlock) {
        this.service = service;
        this.timestamp = timestamp;
        this.keyVersion = keyVersion;
        this.keyType = keyType;
        this.keyBlock = keyBlock;
    }

    public PrincipalName getService() {
        return service;
    }

    public EncryptionKey getKey() {
        return new EncryptionKey(keyBlock, keyType, new Integer(keyVersion));
    }

    public int getKeyType() {
        return keyType;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public KerberosTime getTimeStamp() {
        return timestamp;
    }

    /**
     * @return the key bytes as hexadecimal digits
     */
    public String getKeyString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keyBlock.length; i++) {
            sb.append(Integer.toHexString((keyBlock[i] >> 4) & 0x0f));
            sb.append(Integer.toHexString(keyBlock[i] & 0x0f));
        }
        return sb.toString();
    }

    /**
     * @return the number of bytes that KeyTabOutputStream writes for this
     * entry after its length field (format 0x0502)
     */
    public int entryLength() {
        String[] names = service.getNameStrings();
        int total = 2 + 2 + service.getRealmString().getBytes().length;
        for (int i = 0; i < names.length; i++) {
            total += 2 + names[i].getBytes().length;
        }
        // name type, timestamp, key version, key type, key length, key
        return total + 4 + 4 + 1 + 2 + 2 + keyBlock.length;
    }
}
