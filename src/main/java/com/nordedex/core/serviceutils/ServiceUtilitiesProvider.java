package com.nordedex.core.serviceutils;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Provides what the ServiceUtilities facade needs from the main window.
 */
public interface ServiceUtilitiesProvider {

    /**
     * @return the service selected in the main window, or null
     */
    GeneiousService getSelectedGeneiousService();
}
