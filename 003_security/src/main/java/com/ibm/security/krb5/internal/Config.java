package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The Kerberos configuration, read from a krb5.conf file: its location is
 * the system property <code>java.security.krb5.conf</code>, else
 * <code>/etc/krb5.conf</code>. The properties
 * <code>java.security.krb5.realm</code> and <code>java.security.krb5.kdc</code>
 * override the default realm and its KDCs.
 * <p>
 * A section holds <code>name = value</code> lines (a name may repeat) and
 * blocks <code>name = { ... }</code>, e.g. a realm in [realms] with its
 * <code>kdc = host[:port]</code> lines. Lines starting with # or ; are
 * comments. A missing file gives an empty configuration.
 */
public class Config {

    private static Config singleton = null;

    /** section name to its entries: name to a list of String or block */
    private Map<String, Map<String, List<Object>>> sections =
        new HashMap<String, Map<String, List<Object>>>();

    /** the default realm set by resetDefaultRealm */
    private String defaultRealm = null;

    private Config() throws KrbException {
        String path = System.getProperty("java.security.krb5.conf");
        File file = new File(path != null ? path : "/etc/krb5.conf");
        if (file.exists()) {
            try {
                read(file);
            } catch (IOException e) {
                throw new KrbException(e.toString(), true);
            }
        }
    }

    /**
     * Returns the configuration, reading it on the first call.
     */
    public static synchronized Config getInstance() throws KrbException {
        if (singleton == null) {
            singleton = new Config();
        }
        return singleton;
    }

    /**
     * Reads the configuration file again.
     */
    public static synchronized void refresh() throws KrbException {
        singleton = new Config();
    }

    private void read(File file) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            Map<String, List<Object>> current = null;
            List<Map<String, List<Object>>> open =
                new ArrayList<Map<String, List<Object>>>();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")
                    || line.startsWith(";")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = new HashMap<String, List<Object>>();
                    sections.put(line.substring(1, line.length() - 1).trim(),
                                 current);
                    open.clear();
                    continue;
                }
                if (line.startsWith("}")) {
                    if (!open.isEmpty()) {
                        current = open.remove(open.size() - 1);
                    }
                    continue;
                }
                int eq = line.indexOf('=');
                if (current == null || eq < 0) {
                    continue;
                }
                String name = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                List<Object> values = current.get(name);
                if (values == null) {
                    values = new ArrayList<Object>();
                    current.put(name, values);
                }
                if (value.equals("{")) {
                    Map<String, List<Object>> block =
                        new HashMap<String, List<Object>>();
                    values.add(block);
                    open.add(current);
                    current = block;
                } else {
                    if (value.length() > 1 && value.startsWith("\"")
                        && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    values.add(value);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns the values of a name, separated by spaces, or null.
     */
    private static String join(Map<String, List<Object>> entries, String name) {
        List<Object> values = entries == null ? null : entries.get(name);
        if (values == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        for (Object value : values) {
            if (value instanceof String) {
                if (result.length() > 0) {
                    result.append(' ');
                }
                result.append((String) value);
            }
        }
        return result.length() > 0 ? result.toString() : null;
    }

    /**
     * Returns the value of a name in a section (several values separated
     * by spaces), or null if there is none.
     */
    public String getDefault(String name, String section) {
        return join(sections.get(section), name);
    }

    /**
     * Returns the value of a name in a section as an int, or
     * Integer.MIN_VALUE if there is none or it is not a number.
     */
    public int getDefaultIntValue(String name, String section) {
        String value = getDefault(name, section);
        if (value == null) {
            return Integer.MIN_VALUE;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns the default realm: the one set by resetDefaultRealm, else the
     * property java.security.krb5.realm, else default_realm of
     * [libdefaults], else null.
     */
    public String getDefaultRealm() {
        if (defaultRealm != null) {
            return defaultRealm;
        }
        String realm = System.getProperty("java.security.krb5.realm");
        if (realm != null) {
            return realm;
        }
        return getDefault("default_realm", "libdefaults");
    }

    /**
     * Makes the given realm the default realm.
     */
    public void resetDefaultRealm(String realm) {
        defaultRealm = realm;
    }

    /**
     * Returns the KDCs of a realm, separated by spaces, each
     * <code>host[:port]</code>: the property java.security.krb5.kdc for the
     * default realm if it is set, else the kdc lines of the realm in
     * [realms], else null.
     */
    public String getKDCList(String realm) {
        String kdc = System.getProperty("java.security.krb5.kdc");
        if (kdc != null && realm.equals(getDefaultRealm())) {
            return kdc.replace(',', ' ').trim();
        }
        Map<String, List<Object>> realms = sections.get("realms");
        List<Object> blocks = realms == null ? null : realms.get(realm);
        if (blocks == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        for (Object block : blocks) {
            if (block instanceof Map) {
                String kdcs = join((Map<String, List<Object>>) block, "kdc");
                if (kdcs != null) {
                    if (result.length() > 0) {
                        result.append(' ');
                    }
                    result.append(kdcs);
                }
            }
        }
        return result.length() > 0 ? result.toString() : null;
    }

    /**
     * Returns the encryption types listed under a name in [libdefaults]
     * (e.g. default_tkt_enctypes), by name or number, separated by spaces
     * or commas; types that are not supported are left out. Returns null if
     * the name is not set.
     */
    public int[] defaultEtype(String key) {
        String value = getDefault(key, "libdefaults");
        if (value == null) {
            return null;
        }
        List<Integer> types = new ArrayList<Integer>();
        for (StringTokenizer st = new StringTokenizer(value, " ,");
             st.hasMoreTokens();) {
            int type = etypeNumber(st.nextToken());
            if (type > 0 && !types.contains(type)) {
                types.add(type);
            }
        }
        int[] result = new int[types.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = types.get(i);
        }
        return result;
    }

    /**
     * Returns the number of a supported encryption type given by name or
     * number, or -1.
     */
    private static int etypeNumber(String name) {
        String n = name.toLowerCase();
        if (n.equals("des-cbc-crc") || n.equals("1")) {
            return EncryptedData.ETYPE_DES_CBC_CRC;
        } else if (n.equals("des-cbc-md5") || n.equals("3")) {
            return EncryptedData.ETYPE_DES_CBC_MD5;
        } else if (n.equals("des3-cbc-sha1") || n.equals("16")) {
            return EncryptedData.ETYPE_DES3_CBC_SHA1;
        } else if (n.equals("arcfour-hmac") || n.equals("23")) {
            return EncryptedData.KERB_ETYPE_RC4_HMAC;
        } else if (n.equals("arcfour-hmac-exp") || n.equals("24")) {
            return EncryptedData.KERB_ETYPE_RC4_HMAC_EXP;
        }
        return -1;
    }
}
