/*
 * Looks up one system property as a PrivilegedAction: run rebuilds the property name with
 * decodeText on each call and returns the property's value, or null if it is unset.
 */
package com.ibm.security.krb5.internal.ktab;

import java.security.PrivilegedAction;

class KeyTabPropertyAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty(decodeText(""));
    }

    // Reverses the XOR masking applied to string constants.
    private static String decodeText(String toDecode) {
        char[] chars = toDecode.toCharArray();
        int length = chars.length;
        int i = 0;
        int pending;
        if (length == 1) {
            pending = 0;
        } else {
            pending = 1;
        }
        while (true) {
            if (pending != 0) {
                if (i >= length) {
                    return new String(chars);
                }
                pending = 0;
                continue;
            }
            char[] cs = chars;
            int index = i;
            while (true) {
                char ch = cs[index];
                int mask;
                // The mask cycles with period five over character positions, so position 7 uses 7
                // % 5 = 2 and is XORed with 108; each outer pass handles one char, and empty input
                // returns before any XOR.
                switch (i%5) {
                    case 4: mask = 31; break;
                    case 2: mask = 108; break;
                    case 0: mask = 17; break;
                    case 1: mask = 122; break;
                    default: mask = 125; break;
                }
                cs[index] = (char)(ch ^ mask);
                i++;
                if (length != 0) {
                    pending = 1;
                    break;
                }
                cs = chars;
                index = length;
            }
        }
    }
}
