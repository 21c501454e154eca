package com.nordedex.geneious.common.links;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

import java.net.URL;

/**
 * The addresses of the help pages (manual, articles), looked up by key in the list of web addresses
 * that the program keeps up to date.
 */
public class HelpLinks {

    private static final HelpLinks instance = new HelpLinks();

    private HelpLinks() {
    }

    public static HelpLinks getInstance() {
        return instance;
    }

    /**
     * @param key the key of the page, e.g. "MANUAL"
     */
    public URL getUrl(String key) {
        return UrlStrings.get().getUrl(key);
    }
}
