package com.nordedex.geneious.common.branding;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

/**
 * Texts that differ between brandings of the product, read from the product properties kept by {@link UrlStrings}.
 */
public final class BrandingProperties {
    private static final BrandingProperties instance = new BrandingProperties();

    private BrandingProperties() {
    }

    public static BrandingProperties getInstance() {
        return instance;
    }

    /**
     * @return the value of the property, or null if this branding does not set it
     */
    public String getProperty(String key) {
        return UrlStrings.get().get(key);
    }
}
