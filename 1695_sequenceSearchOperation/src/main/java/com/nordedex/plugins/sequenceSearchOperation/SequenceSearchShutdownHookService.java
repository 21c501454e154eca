/*
 * Links the search manager to application shutdown: canShutdown returns the manager's exit
 * confirmation and _shutdown has it save every search. The service is hidden from the service tree
 * and registers under a fixed ID.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;

public class SequenceSearchShutdownHookService extends GeneiousService {
    private final ResumableSearchManager searchesManager;

    public SequenceSearchShutdownHookService(ResumableSearchManager searchesManager) {
        this.searchesManager = searchesManager;
    }

    public boolean canShutdown() {
        return searchesManager.confirmExit();
    }

    protected void _shutdown() {
        searchesManager.saveAllSearches();
    }

    public boolean showInServiceTree() {
        return false;
    }

    @Override
    public String getUniqueID() {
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
