package com.nordedex.geneious.common.settings;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

/**
 * Web addresses used by the product, read from the product properties kept by {@link UrlStrings}.
 */
public final class UrlSettings {
    private static final UrlSettings instance = new UrlSettings();

    private UrlSettings() {
    }

    public static UrlSettings getInstance() {
        return instance;
    }

    /**
     * @return the web address stored under the key, e.g. "STORE", or null if it is not set
     */
    public String getUrl(String key) {
        return UrlStrings.get().getUrlString(key);
    }
}
