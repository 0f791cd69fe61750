package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;

/**
 * The n-folding algorithm.
 * 
 */
final class NFold {

    private byte[] data;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private String logPrefix = decodeString("");

    /**
     * Constructs a new NFold object with the input value.
     * 
     * @param data
     *            a byte array use as input.
     */
    NFold(final byte[] data) {
        if (data == null) {
            // Invalid parameter exception
            I18NException.throwIllegalArgumentException(decodeString(""));
        }

        this.data = data;
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            final String threadName = Thread.currentThread().getName();
            final Krb5Debug krb5Debug = new Krb5Debug(decodeString("")
                    + threadName + decodeString(""));
            final String message = hexEncoder.encodeBuffer(this.data);
            krb5Debug.out(Krb5Debug.CRYPTO, logPrefix + decodeString("") + message);
        }
    }

    /**
     * Constructs a new NFold object with the input value.
     * 
     * @param input String used as input.
     */
    NFold(final String input) {
        if (input == null) {
            // Invalid parameter exception
            I18NException.throwIllegalArgumentException(decodeString(""));
        }

        try {
            // Convert string to bytes, falling back to the platform default
            data = input.getBytes(decodeString(""));
        } catch (Exception e) {
            data = input.getBytes();
        }

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            final String threadName = Thread.currentThread().getName();
            final Krb5Debug krb5Debug = new Krb5Debug(decodeString("")
                    + threadName + decodeString(""));
            final String message = hexEncoder.encodeBuffer(data);
            krb5Debug.out(Krb5Debug.CRYPTO, logPrefix + decodeString("") + input);
            krb5Debug.out(Krb5Debug.CRYPTO, logPrefix + decodeString("") + message);
        }
    }

    /**
     * Folds the input algorithm to size.
     * 
     * @param size
     *            the size to fold the input to.
     * @return a folded array of length size.
     */
    byte[] nFold(final int size) {
        if (size < 0) {
            // Invalid parameter exception
            I18NException.throwIllegalArgumentException(decodeString(""));
        }

        int buffer = 0x0000;
        int carry = 0x0000;
        int bits = 0x0000;
        int i = 0x0000;
        int k = 0x0000;
        int output_byte = 0x00000;
        int a = 0x0000;
        int b = 0x0000;
        int c = 0x0000;
        int shift_result_previous = 0x0000;
        int b_previous_bit_in_byte_index = 0x0000;
        int shift_result_current = 0x0000;
        int b_current_byte_index_msb = 0;
        int b_current_byte_index_lsb = 0;
        final int input_len = data.length;
        int lcm = 0;
        final byte[] output = new byte[size];

        /**
         * Calculate the least common multiple (LCM) of the input and output
         * lengths; this is the number of bytes to process.
         */
        a = size; // Output Length in bytes
        b = input_len; // Input Length in bytes

        for (c = b; c != 0;) {
            // LCM formula -- LCM(a,b) = (a * b) / GCD (a,b)
            // Euclid's GCD algorithm.
            final int temp = c;
            c = a % c;
            a = temp;
        }

        // (size_in_byte) * (input_len_in_byte) / GCD()
        lcm = (size * input_len) / a;

        /* Operating basically a byte at a time */
        for (i = lcm - 1; i >= 0; i--) {
            b_previous_bit_in_byte_index = (input_len << 3) - 1
                    + ((input_len << 3) + 13) * (i / input_len)
                    + ((input_len - (i % input_len)) << 3);

            b_previous_bit_in_byte_index %= (input_len << 3); // bit index within the input

            // Calculate index into the input stream
            b_current_byte_index_msb = (input_len - 1) - (b_previous_bit_in_byte_index >> 3);

            b_current_byte_index_msb %= input_len;

            b_current_byte_index_lsb = (input_len - (b_previous_bit_in_byte_index >> 3));

            b_current_byte_index_lsb %= input_len;

            // Build a 16-bit value from two consecutive input bytes
            buffer = ((data[b_current_byte_index_msb] & 0x0FF) << 8)
                    | (data[b_current_byte_index_lsb] & 0x0FF);

            // Number of bits to shift right
            bits = (b_previous_bit_in_byte_index & 0x07) + 1;

            shift_result_current = buffer >> bits;
            shift_result_previous = shift_result_current & 0x0FF;

            k = carry
                    + shift_result_previous

                    // Add to the current output byte
                    + (output[i % size] & 0x0FF);

            output_byte = k & 0x000000FF; // 0..255 (unsigned)
            output[i % size] = (byte) output_byte;
            carry = k >> 8;
        }

        // Propagate a remaining carry
        if (carry != 0) {
            for (i = size - 1; i >= 0; i--) {
                // Finish off by adding the carry to the LSB of the result.
                k = carry + (output[i] & 0x0FF); // Add to the current output
                                                 // byte
                output_byte = k & 0x000000FF; // 0..255 (unsigned)
                output[i] = (byte) output_byte;
                carry = k >> 8;
            }
        }

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            final String threadName = Thread.currentThread().getName();
            final Krb5Debug krb5Debug = new Krb5Debug(decodeString("") + threadName
                    + decodeString(""));
            final String message = hexEncoder.encodeBuffer(output);
            krb5Debug.out(Krb5Debug.CRYPTO, logPrefix + decodeString("") + message);
        }

        return (output);
    }

    private static String decodeString(final String aString) {
        final char[] charString = aString.toCharArray();

        int x = 0;
        while (x < charString.length) {
            int key;
            switch (x % 5) {
            case 0:
                key = 74;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 87;
                break;
            case 3:
                key = 7;
                break;
            default:
                key = 89;
                break;
            }
            charString[x] = (char) (charString[x] ^ key);
            x++;
        }

        return new String(charString);
    }
}
