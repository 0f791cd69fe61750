/*
 * Reads a boolean system-property flag inside a privileged action; the replay cache runs it once
 * at class load and, on a true result, marks its cleaner thread disabled instead of starting it.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class BooleanPropertyAction implements PrivilegedAction {
    public Object run() {
        // Boolean.getBoolean returns true only when the property exists and equals "true",
        // ignoring case; a missing or other value gives false.
        return new Boolean(Boolean.getBoolean(decryptString("")));
    }

    // decodes an obfuscated string by XOR with a repeating five-value key
    private static String decryptString(String key) {
        char[] keyChars = key.toCharArray(); 
        int keyLen = keyChars.length; 
        int i = 0;
        while (i < keyLen) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 85;
                break;
            case 1:
                mask = 84;
                break;
            case 2:
                mask = 46;
                break;
            case 3:
                mask = 21;
                break;
            default:
                mask = 51;
                break;
            }
            keyChars[i] = (char) (keyChars[i] ^ mask);
            i++;
        }
        return new String(keyChars); 
    } 
}
