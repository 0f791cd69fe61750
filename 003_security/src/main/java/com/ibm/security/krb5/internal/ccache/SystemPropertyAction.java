/*
 * Reads one system property inside a privileged action, so the lookup uses this class's own
 * permissions when it runs through AccessController.doPrivileged; run returns the value, or null
 * when the property is unset. The property name comes from decode, which XORs each character with
 * a key that cycles through five values by position.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads a system property with privileges.
 */
class SystemPropertyAction implements PrivilegedAction {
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
                    key = 112;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 78;
                    break;
            }
            dst[i] = (char)(dst[i] ^ key);
        }
        return new String(dst);
    }
}
