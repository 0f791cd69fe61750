package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A string resource implementation backed by a ResourceBundle.
 *
 * An instance either is of an exception type, or a general type
 * depending on the prefix passed to the constructor. The prefix
 * is prepended to every key before the lookup.
 *
 * Be aware that the static ResourceBundle is shared by all
 * resource instances.
 */
public final class PropertyResource extends I18NResource {

    public static final String PROPERTIES_FILE = "";

    private static PropertyResource exceptionInstance = null;
    private static PropertyResource generalInstance = null;

    private static ResourceBundle bundle =
        ResourceBundle.getBundle(PROPERTIES_FILE);

    private static Locale locale = bundle.getLocale();

    private String prefix = null;

    private PropertyResource() {
        // no body
    }

    private PropertyResource(String prefix) {
        this.prefix = prefix;
    }

    public static synchronized void setLocale(Locale newLocale) {
        if (newLocale == null) {
            throw new IllegalArgumentException(decodeString(""));
        }

        // do nothing if they are the same
        if (locale.equals(newLocale)) {
            return;
        } else {
            locale = newLocale;
            // force ResourceBundle reload
            bundle = ResourceBundle.getBundle(PROPERTIES_FILE, locale);
        }
    }

    public static synchronized PropertyResource getGeneralInstance() {
        if (generalInstance != null) {
            return generalInstance;
        }

        generalInstance = new PropertyResource(decodeString(""));
        return generalInstance;
    }

    public static synchronized PropertyResource getExceptionInstance() {
        if (exceptionInstance != null) {
            return exceptionInstance;
        }

        exceptionInstance = new PropertyResource(decodeString(""));
        return exceptionInstance;
    }

    /**
     * Returns the ResourceBundle shared by all instances.
     *
     */
    public ResourceBundle getBundle() {
        return bundle;
    }

    public Locale getLocale() {
        return (Locale) locale.clone();
    }

    public String getPrefix() {
        return prefix;
    }

    public String getFile() {
        return PROPERTIES_FILE;
    }

    /**
     * Obtains the I18N message from the resource using the given
     * key. This method prepends the instance's prefix to the key
     * before performing a getString on the underlying ResourceBundle.
     *
     * @param key the key to lookup the I18N message
     * @return the I18N message
     */
    public String getString(String key) {
        if (prefix == null || key == null) {
            return bundle.getString(key);
        }

        return bundle.getString(prefix + key);
    }

    /**
     * Obtains the formatted I18N message from the resource using the
     * given key. This method prepends the instance's prefix to the key
     * before performing the formatting.
     *
     * @param key the key to the I18N message
     * @param objects entries to insert the MessageFormat
     * @return the formatted message
     */
    public String getFormattedString(String key, Object[] objects) {
        if (prefix != null && key != null) {
            key = prefix + key;
        }

        String message = bundle.getString(key);
        if (objects == null) {
            return message;
        } else {
            return MessageFormat.format(message, objects);
        }
    }


private static String decodeString(String encodedString)
{
    char encoded[] = encodedString.toCharArray();
    int index = 0;
    // XOR every character with a repeating five-value key
    while(index < encoded.length)
    {
        char key;
        switch(index % 5)
        {
        case 0:
            key = '7';
            break;

        case 1:
            key = '%';
            break;

        case 2:
            key = 's';
            break;

        case 3:
            key = '\033';
            break;

        default:
            key = '\004';
            break;
        }

        encoded[index] ^= key;
        index++;
    }

    return new String(encoded);
}
}
