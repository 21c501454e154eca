package com.nordedex.geneious.common.properties;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

/**
 * Reads the product properties, such as the locations of online services, kept by {@link UrlStrings}.
 */
public final class GeneiousPropertyReader {
    private static final GeneiousPropertyReader instance = new GeneiousPropertyReader();

    private GeneiousPropertyReader() {
    }

    public static GeneiousPropertyReader getInstance() {
        return instance;
    }

    /**
     * @return the value of the property, or null if it is not set
     */
    public String getProperty(String key) {
        return UrlStrings.get().get(key);
    }

    public String getPropertyValue(String key) {
        return getProperty(key);
    }
}
