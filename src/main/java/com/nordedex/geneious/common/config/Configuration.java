package com.nordedex.geneious.common.config;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

/**
 * Configuration values and web addresses, read from the product properties kept by {@link UrlStrings}.
 */
public final class Configuration {
    private static final Configuration instance = new Configuration();

    private Configuration() {
    }

    public static Configuration getInstance() {
        return instance;
    }

    /**
     * @return the value of the property, or null if it is not set
     */
    public String getProperty(String key) {
        return UrlStrings.get().get(key);
    }

    /**
     * @return the web address stored under the key, or null if it is not set
     */
    public String getString(String key) {
        return getProperty(key);
    }

    public String getUrl(String key) {
        return UrlStrings.get().getUrlString(key);
    }

    /**
     * @return the web address stored under the key, for showing as a link; null if it is not set
     */
    public String getDisplayUrl(String key) {
        return getUrl(key);
    }
}
