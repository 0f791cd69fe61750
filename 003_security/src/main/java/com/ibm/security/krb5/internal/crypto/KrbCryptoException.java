package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * KrbCryptoException is thrown by cryptography related classes.
 */
public class KrbCryptoException extends KrbException {

    private static final String className = "";

    private static final long serialVersionUID = 2197903121180605165L;

    /**
     * Constructs an KrbCryptoException with the given detail message.
     * 
     * @param detailString
     *            the detail message.
     * @param args
     *            the arguments that replaces parameter placeholders in the
     *            message
     */
    public KrbCryptoException(String detailString, Object[] args) {
        super(decodeString(""), detailString, args);
    }

    /**
     * Constructs an KrbCryptoException with the given detail message.
     * 
     * @param detailString
     *            the detail message.
     * @param isMsgKey
     *            the flag for retrieving the detail message from the resource
     *            bundles.
     */
    public KrbCryptoException(String detailString, boolean isMsgKey) {
        super(decodeString(""), detailString, isMsgKey);
    }

    /**
     * The decodeString function decodes the string using a predefined pattern.
     * 
     * @param encString
     *            String to be decoded.
     * @return String
     */
    private static String decodeString(String encString) {

        char[] oldString = encString.toCharArray();
        for (int k = 0; k < oldString.length; k++) {
            char xor;
            switch (k % 5) {
            case 0:
                xor = 110;
                break;
            case 1:
                xor = 84;
                break;
            case 2:
                xor = 87;
                break;
            case 3:
                xor = 34;
                break;
            default:
                xor = 120;
                break;
            }
            oldString[k] ^= xor;
        }
        return new String(oldString);
    }

}
