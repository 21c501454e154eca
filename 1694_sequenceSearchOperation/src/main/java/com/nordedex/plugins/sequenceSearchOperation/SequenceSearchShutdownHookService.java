/*
 * Ties saved searches to application shutdown without appearing as a visible service: canShutdown
 * defers to the resume store's confirmExit, and _shutdown asks the store to save and cancel
 * running searches.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;

public class SequenceSearchShutdownHookService extends GeneiousService {

    private final SearchResumeStore searchResumeStore;

    public SequenceSearchShutdownHookService(SearchResumeStore searchResumeStore) {
        this.searchResumeStore = searchResumeStore;
    }

    public boolean canShutdown() {
        return searchResumeStore.confirmExit();
    }

    protected void _shutdown() {
        searchResumeStore.saveAndCancelSearches();
    }

    /**
     * Hidden from the service tree because it exists only for its shutdown hooks.
     */
    public boolean showInServiceTree() {
        return false;
    }

    @Override
    public String getUniqueID() {
        // A fixed ID, so only one instance is ever registered under it.
        return "sequenceSearchShutdownHookService";
    }

    @Override
    public String getName() {
        return "sequenceSearchShutdownHookService";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "";
    }

    public Icons getIcons() {
        return null;
    }
}
