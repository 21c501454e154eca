package com.nordedex.geneious.common.urls;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

/**
 * Controls the background updating of the product properties kept by {@link UrlStrings}.
 */
public final class UrlStringsService {
    private static final UrlStringsService instance = new UrlStringsService();

    private UrlStringsService() {
    }

    public static UrlStringsService getInstance() {
        return instance;
    }

    /**
     * Stops checking for updated properties, e.g. when shutting down.
     */
    public void stop() {
        UrlStrings.get().stopUpdateThread();
    }
}
