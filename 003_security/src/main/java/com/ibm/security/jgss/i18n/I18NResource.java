package com.ibm.security.jgss.i18n;

/**
 * A source of localized messages looked up by key.
 */
public abstract class I18NResource {

    /**
     * Returns the message for the given key.
     */
    public abstract String getString(String key);

    /**
     * Returns the message for the given key, formatted with the given
     * arguments.
     */
    public abstract String getFormattedString(String key, Object[] objects);
}
