package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import jebl.util.ProgressListener;

/**
 * Adds documents to a smart folder, which rates each one's relevance against the documents it already holds.
 * Created by {@link RelevanceCalculators}.
 */
public final class RelevanceCalculator {
    final SmartFolder smartFolder;
    private volatile boolean enabled = true;

    RelevanceCalculator(SmartFolder smartFolder) {
        this.smartFolder = smartFolder;
    }

    public void addDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        smartFolder.smartAddDocumentCopy(document, progress);
    }

    /**
     * @return whether relevance is being recalculated
     */
    public boolean isBusy() {
        return smartFolder.isUpdatingRelevance();
    }

    /**
     * Switches recalculating relevance on or off; switching it on brings the relevance of the held documents up to date.
     */
    public void setEnabled(boolean on) {
        boolean wasEnabled = enabled;
        enabled = on;
        if (on && !wasEnabled) {
            smartFolder.updateRelevance(true);
        }
    }
}
