package com.nordedex.geneious.common.properties;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

/**
 * Product properties, read from the properties kept up to date by {@link UrlStrings}.
 */
public final class GeneiousProperties {
    private static final GeneiousProperties instance = new GeneiousProperties();

    private GeneiousProperties() {
    }

    public static GeneiousProperties getInstance() {
        return instance;
    }

    /**
     * @return the value of the property, or null if it is not set
     */
    public String getProperty(String key) {
        return UrlStrings.get().get(key);
    }
}
