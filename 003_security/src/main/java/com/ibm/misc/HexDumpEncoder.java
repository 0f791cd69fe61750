package com.ibm.misc;

/**
 * Formats bytes as a hex dump: per line of 16 bytes the offset, the bytes
 * in hex and the printable characters.
 */
public class HexDumpEncoder {

    /**
     * Returns the dump of the bytes, each line ended by a line separator.
     */
    public String encodeBuffer(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        String eol = System.lineSeparator();
        for (int line = 0; line < bytes.length; line += 16) {
            out.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    out.append(String.format("%02X ", bytes[i] & 0xff));
                    char c = (char) (bytes[i] & 0xff);
                    text.append(c >= 0x20 && c < 0x7f ? c : '.');
                } else {
                    out.append("   ");
                }
                if (i == line + 7) {
                    out.append(' ');
                }
            }
            out.append(' ').append(text).append(eol);
        }
        return out.toString();
    }
}
