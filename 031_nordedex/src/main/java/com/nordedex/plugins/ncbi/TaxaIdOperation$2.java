/*
 * Retrieval callback that appends each received plugin document to the public results list and
 * returns CONTINUE. The list must be assigned before retrieval starts. Annotated documents, status
 * updates, property fields, final status and warnings are ignored, and the other two
 * Action-returning methods return null.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback.Action;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;
import java.util.Map;

public class TaxaIdOperation$2 extends RetrieveCallback {
    public List results;

    @Override
    public Action add(PluginDocument doc, Map downloadedUrlsToFiles) {

        results.add(doc);
        return Action.CONTINUE;
    }

    @Override
    public Action add(AnnotatedPluginDocument doc, Map downloadedUrlsToFiles) {
        return null;
    }

    @Override
    public void setPropertyFields(List fields, DocumentField commandDocumentField) {
    }

    @Override
    public Action setStatus(String docsPerSecondString, long docsRetrieved, boolean determinatePercent, long resultsRetrieved, long totalResults, long millisRemaining) {
        return null;
    }

    @Override
    public void setFinalStatus(String status, boolean mayRerun) {
    }

    @Override
    public void issueWarning(String message, String messageTitle) {
    }
}
