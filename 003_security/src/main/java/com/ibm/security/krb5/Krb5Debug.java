package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {

    // Debug Levels (Must be 1 - number of levels)
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST = 13;
    private static final int LEVEL_COUNT = LAST + 1;

    // Indicates which debug levels are set.
    private static BitSet levels = new BitSet(LEVEL_COUNT);

    // String containing the debug configuration to be used:
    private static String configString;

    // Message printed before exiting
    private static String exitMessage;

    // Summary of current debugging level
    private static String summary;

    // Level prefixes, indexed by debug level
    private static final String[] levelPrefixes = {
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString("")
    };

    private String label;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * Read the debug configuration and set the debug levels.
     */
    static {

    try {
        exitMessage = decodeString("");

            configString = (String) AccessController.doPrivileged(new GetDebugConfigAction());

        // Set debug levels and build the summary
        parseConfig();
        updateSummary();

    }
    catch (Exception e) {

            System.err.println(decodeString("") + e.toString());
        levels.set(KDC);
        configString = null;
    }
    }


    /**
     *  Create a new default Krb5Debug object.
     */
    public Krb5Debug() {
    this(null);
    }

    /** Create a Krb5Debug object which prepends label to each
     * message. */
    public Krb5Debug(String label) {
    if (label != null) {
        this.label = label;
    } else {
        this.label = "";
    }
    }


    /**
     * Print out message if debugging is turned on.
     * Prepend level prefix to the message.
     */
    public void out(int level, String message) {

    // Check sanity of debug level
    if ((level == OFF) || (level == ALL)) {
        return;
    }

        try {

        if (on(level)) {
        String output;
        if (label != null) {
            output = levelPrefixes[level] + label + message;
        } else {
            output = levelPrefixes[level] + message;
        }
        System.out.println(output);
        System.out.flush();
        }

        } catch (Exception X) {
        // If we cannot write error message, flush all levels.

            System.out.println(decodeString("") +
                           X.toString());
        Krb5Debug.levels = new BitSet(LEVEL_COUNT);
        updateSummary();
        }
    }


    /**
     * Print out bytearray if debugging is turned on for the level.
     */
    public void out(int level, byte[] bytes) {

    // Check sanity of debug level
    if ((level == OFF) || (level == ALL)) {
        return;
    }

        try {

        if (on(level)) {
        String result;
        if (bytes == null) {
            if (label != null) {
            result = levelPrefixes[level] + label + decodeString("") ;
            } else {
            result = levelPrefixes[level] + decodeString("");
            }
        } else {
            String output = hexEncoder.encodeBuffer(bytes);
            if (label != null) {
            result = levelPrefixes[level] + label + output;
            } else {
            result = levelPrefixes[level] + output;
            }
        }
        System.out.println(result);
        System.out.flush();
        }

        } catch (Exception X) {
        // If we cannot write error message, flush all levels.

            System.out.println(decodeString("") +
                           X.toString());
        Krb5Debug.levels = new BitSet(LEVEL_COUNT);
        updateSummary();
        }

    }

    // package private -- like out, but for bytearrays only.
    void outBytes(int level, byte[] bytes, String blahblahblah) {
    out(level, bytes);
    }



    /**
     * Return true if any debug level is on.
     */
    public static boolean on() {
    return ((levels.get(ALL)) ||
        (levels.get(KDC)) ||
        (levels.get(CCACHE)) ||
        (levels.get(CONFIG)) ||
        (levels.get(EXCEPTION)) ||
        (levels.get(CRYPTO)) ||
        (levels.get(AS)) ||
        (levels.get(TGS)) ||
        (levels.get(KTAB)) ||
        (levels.get(RCACHE)) ||
        (levels.get(UTIL)) ||
        (levels.get(TOOL)));
    }

    /**
     * Return true if particular debug bit is on.
     */
    public static boolean on(int level) {
    return ((levels.get(level)) || (levels.get(ALL)));
    }

    /**
     * Turn on the particular debug level.
     */
    public synchronized void set(int level) {
    // Check if setting OFF
    if (level == OFF) {
        levels = new BitSet(LEVEL_COUNT);
    } else if (isLevelValid(level)) {
        levels.set(level);
    }
    }

    private boolean isLevelValid(int level) {
    return (level >= ALL && level <= LAST);
    }


    /**
     * Turn off the particular debug level.
     */
    public void unset(int level) {

    // Check that level is valid
    if (level == OFF) {
        return;
    }
    if (level == ALL) {
        levels = new BitSet(LEVEL_COUNT);
    } else if (isLevelValid(level)) {
        levels.clear(level);
    }
    }

    /**
     * Return status of debug levels.
     */
    public String toString() {
    return summary;
    }

    /**
     * Update summary of debugging level
     */
    private static synchronized void updateSummary() {
    String con = decodeString("");

    if (levels.get(ALL)) {
        summary = con + decodeString("");
    } else if (!on()) {
        summary = con + decodeString("");
    } else {
        StringBuffer buf = new StringBuffer(con);
        if (levels.get(KDC)) {
        buf.append(decodeString(""));
        }

        if (levels.get(CONFIG)) {
        buf.append(decodeString(""));
        }

        if (levels.get(EXCEPTION)) {
        buf.append(decodeString(""));
        }

        if (levels.get(CCACHE)) {
        buf.append(decodeString(""));
        }

        if (levels.get(AS)) {
        buf.append(decodeString(""));
        }

        if (levels.get(TGS)) {
        buf.append(decodeString(""));
        }

        if (levels.get(CRYPTO)) {
        buf.append(decodeString(""));
        }

        if (levels.get(KTAB)) {
        buf.append(decodeString(""));
        }

        if (levels.get(RCACHE)) {
        buf.append(decodeString(""));
        }

        if (levels.get(UTIL)) {
        buf.append(decodeString(""));
        }

        if (levels.get(TOOL)) {
        buf.append(decodeString(""));
        }

            int bindex = buf.length() - 1;
        if (buf.charAt(bindex) == ' ') {
        buf.setCharAt(bindex, ']');
        } else {
        buf.append("");
        }
        summary=buf.toString();
        }
    }

    /**
     * Print out exception name if debugging is turned on.
     */
    public void out(int level, Exception exception) {

    // Check exception argument
    if (exception == null) {
        return;
    }

        try {

            if ((level != EXCEPTION) && !on(level)) {
            return;
            }

        String output = (label != null ? levelPrefixes[level] + label :
                     levelPrefixes[level]);
        System.out.println(exception.toString());
        System.out.flush();

        } catch (Exception X) {

        // If we cannot write error message, flush all levels

            System.out.println(decodeString("") + X.toString());
        Krb5Debug.levels = new BitSet(LEVEL_COUNT);
        updateSummary();
        }
    }

    /**
     * Print out exception stackTrace if debugging is turned on for the level.
     */
    public void exception(int level, Exception exception) {

    // Check exception argument
    if (exception == null) {
        return;
    }

        try {

            if ((level != EXCEPTION) && !on(level)) {
            return;
            }

        String output = (label != null ? levelPrefixes[level] + label :
                     levelPrefixes[level]);
        System.out.println(output);
        exception.printStackTrace();
        System.out.flush();

        } catch (Exception X) {

        // if we cannot write error message then flush all levels

            System.out.println(decodeString("") + X.toString());
        Krb5Debug.levels = new BitSet(LEVEL_COUNT);
        updateSummary();
        }
    }

    /**
     * Parse the input configuration string to turn on the
     * corresponding debugging levels.
     */
    private static void parseConfig() {

    // No configuration string: debugging is off
    if (configString == null) {

        levels.set(OFF);
        return;

    } else  {

        // Tokenize the configuration string:
        String level = null;


        StringTokenizer options = new StringTokenizer(configString,
                                  decodeString(""));
        while (options.hasMoreTokens()) {

        level = options.nextToken();

        // Turn OFF all debugging levels:
        if (level.equalsIgnoreCase(decodeString(""))) {

            levels = new BitSet(LEVEL_COUNT);
            break;
        }

        // Turn ON all debugging levels:
        else if (level.equalsIgnoreCase(decodeString(""))) {

            levels.set(ALL);
            break;
        }

        // Turn on a specific level of tracing:
        else if (level.equalsIgnoreCase(decodeString(""))) {

            levels.set(KDC);
        }
                else if (level.equalsIgnoreCase(decodeString(""))) {
            levels.set(CCACHE);
        }
                else if (level.equalsIgnoreCase(decodeString(""))) {
            levels.set(AS);
        }
                else if (level.equalsIgnoreCase(decodeString(""))) {
            levels.set(TGS);
        }
                else if (level.equalsIgnoreCase(decodeString(""))) {
            levels.set(CRYPTO);
        }
                else if ((level.equalsIgnoreCase(decodeString("")))
                     ||(level.equalsIgnoreCase(decodeString("")))) {
            levels.set(CONFIG);
        }
                else if (level.equalsIgnoreCase(decodeString(""))) {
            levels.set(KTAB);
        }
                else if ((level.equalsIgnoreCase(decodeString("")))
                     ||(level.equalsIgnoreCase(decodeString("")))) {
            levels.set(EXCEPTION);
        }
                else if (level.equalsIgnoreCase(decodeString(""))) {
            levels.set(RCACHE);
        }
                else if (level.equalsIgnoreCase(decodeString(""))) {
            levels.set(UTIL);
        }
                else if ((level.equalsIgnoreCase(decodeString("")))
                     ||(level.equalsIgnoreCase(decodeString("")))) {
            levels.set(TOOL);
        }
        else if ((level.equalsIgnoreCase(decodeString("")))
                     ||(level.equalsIgnoreCase(decodeString("")))
                     ||(level.equalsIgnoreCase(""))
                     ||(level.equalsIgnoreCase(decodeString("")))){

                System.out.println(exitMessage);
                    System.out.flush();
                System.exit(0);
        }
        }
    }

    // Fall back to the default level if the level set is empty:
    if (levels.isEmpty()) {
        levels.set(KDC);
    }
    }

    private static String decodeString(String value) {

        char[] valueCharacters = value.toCharArray();
        int length = valueCharacters.length;
        int index = 0;

        // Non-zero when the index has to be checked against the length before the next character:
        int outerIndex = length == 1 ? 0 : 1;

        while (true) {

                // Return the result when the length of the string is reached:
                if (outerIndex != 0) {
                        if (index >= length) {
                                return new String(valueCharacters);
                        }
                        outerIndex = 0;
                        continue;
                }

                // Perform a bitwise XOR on the character using a key:
                int xorValue;

            switch(index % 5) {
                case 0: xorValue = 't';
                break;
            case 1: xorValue = 'h';
                break;
            case 2: xorValue = 'A';
                break;
            case 3: xorValue = 'n';
                break;
            default: xorValue = '&';
                break;
                }

                valueCharacters[index] = (char) (valueCharacters[index] ^ xorValue);
                index++;
                outerIndex = 1;
        }
    }

}
