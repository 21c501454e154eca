package com.nordedex.utilities;

/**
 * Read access to the configuration options an administrator sets; see {@link AdminProperties}.
 */
public class ConfigOptions {

    private ConfigOptions() {
    }

    /**
     * @return the configured value of key, or null when it is not set
     */
    public static String getValue(String key) {
        return AdminProperties.getProperty(key);
    }
}
