package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Finds documents that have not been saved to a database yet.
 */
public final class DocumentSaveUtilities {
    private DocumentSaveUtilities() {
    }

    /**
     * @param includeDeleted whether documents deleted from their database also count as needing a save
     * @param progress       checked for cancellation, may be null
     * @return the documents, in order, that are not stored in any database (so far as the progress was not canceled)
     */
    public static List<AnnotatedPluginDocument> getDocumentsNeedingSave(List<AnnotatedPluginDocument> documents, boolean includeDeleted, ProgressListener progress) {
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            if (progress != null && progress.isCanceled()) {
                break;
            }
            if (document.getDatabase() == null || (includeDeleted && document.isDeletedFromWritableDatabaseService())) {
                result.add(document);
            }
        }
        return result;
    }
}
