package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * The Debug class provides the means for the GSS-API Mechanism Framework to
 * output debugging information, filtered by debugging category.
 *
 * <P>The enabled categories are taken from an option string that is read
 * once, when the class is initialized.  Several options can be combined in
 * that string.
 */
public class Debug 
{
    /* These constants define the valid debugging categories. */
    public final static int OPTS_ALL = 1,
                            OPTS_OFF = 2,
                            OPTS_CAT_APPLICATION = 3,
                            OPTS_CAT_CONTEXT = 4,
                            OPTS_CAT_CREDENTIAL = 5,
                            OPTS_CAT_MARSHAL = 6,
                            OPTS_CAT_MIC = 7,
                            OPTS_CAT_PROVIDER = 8,
                            OPTS_CAT_WRAP = 9,
                            OPTS_CAT_UNMARSHAL = 10,
                            OPTS_CAT_QOP = 11;
    
    private final int bitCount = 12;
    private BitSet flags = new BitSet(bitCount);
    private PrintStream printStream = System.out;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();


    // the option string containing the debugging setting
    private static String optionString;
    
    private static String exitMessage;


    //Initialization for debug options string
    static {
        try {
            optionString = (String)AccessController.doPrivileged(
            new DebugOptionAction());
        } catch (Exception e) {
            System.err.println(decodeString("")+e.toString());
            optionString = null;
        }
        
        //Initialize around the same time as "optionString."
        exitMessage = decodeString("");            
    }
    
    // The prefices that are prepended to the debugging information output
    // when a specific debugging category is enabled.
    private static final String[] categoryNames = {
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


    /**
     * Default Constructor.  Set up the initial debugging settings.
     */
    public Debug() {
        try {
            parseOptions();
        } catch (Exception e) {
            System.out.println(decodeString("")+e.toString());
            flags = new BitSet(bitCount);
        }
    }

    /**
     * Create a new instance with the specified debugging settings
     * @param flags BitSet of debugging options.
     */
    public Debug(BitSet flags) {
        try {
            if (flags != null) {
                this.flags = flags;
            } else {
                parseOptions();
            }
        } catch (Exception e) {
            System.out.println(decodeString("")+e.toString());
            new BitSet(bitCount);
        }
    }

    /**
     * Output a debugging message if the specified category is enabled.
     * @param category one of the debugging categories.
     * @param message specific message to be displayed for the category
     */
    public void out(int category, String message) {
        // either OPTS_ALL or OPTS_OFF is not acceptable here
        if (category == OPTS_ALL || category == OPTS_OFF)
            return;

        try {
            // Get debuging setting for the category
            if (on(category)) {
                System.out.println(categoryNames[category]+message);
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(decodeString("")+e.toString());
            this.flags = new BitSet(bitCount);
        }
    }

    /**
     * Output a hex dump of the byte array if the specified category is
     * enabled.
     * @param category one of the debugging categories.
     * @param bytes output a hex dump of the byte array.
     */
    public void out(int category, byte[] bytes) {
        // either OPTS_ALL or OPTS_OFF is not acceptable here
        if (category == OPTS_ALL || category == OPTS_OFF)
            return;

        try {
            // Get debuging setting for the category
            if (!on(category))
                return;

            // Check for null
            if (bytes != null) {
                String dump = hexEncoder.encodeBuffer(bytes);
                System.out.println(categoryNames[category]+dump);
                System.out.flush();
            } else {
                System.out.println(categoryNames[category]+
                                   decodeString(""));
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(decodeString("")+e.toString());
            this.flags = new BitSet(bitCount);
        }
    }


    void logBytes(int category, byte[] bytes, String msg) {
        out(category, msg);
        out(category, bytes);
    }

    /**
     * Check if any type of debugging is enabled
     * @return true if any debugging (other than "off") is enabled; false
     * otherwise.
     */
    public boolean on() {
        // check for "all" setting, or specific categories.
        return flags.get(OPTS_ALL) ||
               flags.get(OPTS_CAT_APPLICATION) ||
               flags.get(OPTS_CAT_CONTEXT) ||
               flags.get(OPTS_CAT_CREDENTIAL) ||
               flags.get(OPTS_CAT_MARSHAL) ||
               flags.get(OPTS_CAT_MIC) ||
               flags.get(OPTS_CAT_PROVIDER) ||
               flags.get(OPTS_CAT_WRAP) ||
               flags.get(OPTS_CAT_UNMARSHAL) ||
               flags.get(OPTS_CAT_QOP);
    }

    /**
     * Check if a specific category is enabled
     * @param category one of the debugging categories.
     * @return true if the category is enabled; false otherwise.
     */
    public boolean on(int category) {
        return (flags.get(category) || flags.get(OPTS_ALL));
    }

    /**
     * Enable a debugging category
     * @param category one of the debugging categories.
     */
    public void set(int category) {
        // Special case:  disable all debugging
        if (category == OPTS_OFF) {
            flags = new BitSet(bitCount);
            return;
        } else {
            flags.set(category);
        }
    }

    /**
     * Disable a debugging category
     * @param category one of the debugging categories.
     */
    public void unset(int category) {
        // Special case:  disable all debugging
        if (category == OPTS_OFF)
            return;

        if (category == OPTS_ALL) {
            flags = new BitSet(bitCount);
            return;
        } else {
            flags.clear(category);
        }
    }

    /**
     * Pretty print current status of debugging.
     */
    public String toString() {
        String mesg = this.getClass().getName()+"";
        
        if (flags.get(OPTS_ALL)) {
            return mesg += PropertyResource.getGeneralInstance().getString(decodeString(""))+"";
        }
        
        if (!on())
            return mesg += PropertyResource.getGeneralInstance().getString(
                                          decodeString(""))+"";        

        if (flags.get(OPTS_CAT_APPLICATION)) {
            mesg += decodeString("");            
        }
        
        if (flags.get(OPTS_CAT_CONTEXT)) {
            mesg += decodeString("");            
        }
        
        if (flags.get(OPTS_CAT_CREDENTIAL)) {
            mesg += decodeString("");            
        }
        
        if (flags.get(OPTS_CAT_MARSHAL)) {
            mesg += decodeString("");            
        }
        if (flags.get(OPTS_CAT_MIC)) {
            mesg += decodeString("");            
        }
        
        if (flags.get(OPTS_CAT_PROVIDER)) {
            mesg += decodeString("");            
        }
        
        if (flags.get(OPTS_CAT_WRAP)) {
            mesg += decodeString("");            
        }
        
        if (flags.get(OPTS_CAT_UNMARSHAL)) {
            mesg += decodeString("");            
        }
        
        if (flags.get(OPTS_CAT_QOP)) {
            mesg += decodeString("");            
        }
        
        return mesg+"";
    }


    /**
     * Read the option string obtained at class initialization to determine
     * the debugging settings.
     */
    private void parseOptions() {
        // If debug is not enabled in any way.
        if (optionString == null) {
            // We will always set at least the "application" debugging
            flags.set(OPTS_CAT_APPLICATION);
            return;
        }

        // Break down the option string into separate options.
        StringTokenizer tokenizer = new StringTokenizer(optionString, decodeString(""));

        String option = null;
        
        while (tokenizer.hasMoreTokens()) {
            option = tokenizer.nextToken();

            // a few settings cause an immediate response
            if (option.equalsIgnoreCase(decodeString(""))) {
                flags = new BitSet(bitCount);
                return;
            } else if (option.equalsIgnoreCase(decodeString(""))) {
                flags.set(OPTS_ALL);
                return;
            } else if (option.equalsIgnoreCase(decodeString("")) ||
                       option.equalsIgnoreCase(decodeString(""))) {
                flags.set(OPTS_CAT_APPLICATION);
            } else if (option.equalsIgnoreCase(decodeString("")) ||
                       option.equalsIgnoreCase(decodeString(""))) {
                flags.set(OPTS_CAT_CONTEXT);
            } else if (option.equalsIgnoreCase(decodeString(""))) {
                flags.set(OPTS_CAT_WRAP);
            } else if (option.equalsIgnoreCase(decodeString(""))) {
                flags.set(OPTS_CAT_MIC);
            } else if (option.equalsIgnoreCase(decodeString("")) ||
                       option.equalsIgnoreCase(decodeString(""))) {
                flags.set(OPTS_CAT_MARSHAL);
            } else if (option.equalsIgnoreCase(decodeString("")) ||
                       option.equalsIgnoreCase(decodeString(""))) {
                flags.set(OPTS_CAT_UNMARSHAL);
            } else if (option.equalsIgnoreCase(decodeString("")) ||
                       option.equalsIgnoreCase(decodeString("")) ||
                       option.equalsIgnoreCase(decodeString("")) ||
                       option.equalsIgnoreCase(decodeString(""))) {
                flags.set(OPTS_CAT_PROVIDER);
            } else if (option.equalsIgnoreCase(decodeString("")) ||
                       option.equalsIgnoreCase(decodeString("")) ||
                       option.equalsIgnoreCase(decodeString("")) ||
                       option.equalsIgnoreCase(decodeString(""))) {
                flags.set(OPTS_CAT_CREDENTIAL);
            } else if (option.equalsIgnoreCase(decodeString(""))) {
                flags.set(OPTS_CAT_QOP);
            } else if (option.equalsIgnoreCase(decodeString(""))) {
                System.out.println(exitMessage);
                System.out.flush();
                System.exit(1);
            }

        }

        // At a minimum, we'll turn on application debugging.
        if (flags.isEmpty()) {
            flags.set(OPTS_CAT_APPLICATION);
        }
    }
    
    // Decodes an obfuscated string by XOR-ing each character with a
    // repeating five-character pad.
    private static String decodeString(String data) {
        char[] cData = data.toCharArray();
        final char[] RANDOM_PAD = { 0x6A, 0x17, 0x65, 0x4C, 0x05 };

        int x = 0;
        while (x < cData.length) {
            cData[x] ^= RANDOM_PAD[x % RANDOM_PAD.length];
            x++;
        }
        return new String(cData);
    }
}
