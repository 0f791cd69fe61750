package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the system property that is checked before a file cache is deleted.
 *
 */
class CachePropertyAction implements PrivilegedAction {
    private final FileCredentialsCache cache;

    CachePropertyAction(FileCredentialsCache cache) {
        this.cache = cache;
    }

    public Object run() {
        return System.getProperty(decode(""));
    }

    private static String decode(String src) {
        int len;
        int i;
        int key;
        char[] dst;
        dst = src.toCharArray();
        i=0;
        // XOR every character with a key that rotates over five values
        for(len=dst.length; i<len ; i++){
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 49;
                    break;
            }
            dst[i] = (char)(dst[i] ^ key);
        }
        return new String(dst);
    }
}
