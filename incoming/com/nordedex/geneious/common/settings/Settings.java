package com.nordedex.geneious.common.settings;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

/**
 * Settings from the product properties kept by {@link UrlStrings}.
 */
public final class Settings {
    private static final Settings instance = new Settings();

    private Settings() {
    }

    public static Settings getInstance() {
        return instance;
    }

    /**
     * @return the value of the setting, or null if it is not set
     */
    public String getValue(String key) {
        return UrlStrings.get().get(key);
    }
}
