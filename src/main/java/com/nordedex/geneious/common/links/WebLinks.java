package com.nordedex.geneious.common.links;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

/**
 * Web addresses used by the product, read from the product properties kept by {@link UrlStrings}.
 */
public final class WebLinks {
    private static final WebLinks instance = new WebLinks();

    private WebLinks() {
    }

    public static WebLinks getInstance() {
        return instance;
    }

    /**
     * @return the web address stored under the key, e.g. "STORE", or null if it is not set
     */
    public String getLink(String key) {
        return UrlStrings.get().getUrlString(key);
    }
}
