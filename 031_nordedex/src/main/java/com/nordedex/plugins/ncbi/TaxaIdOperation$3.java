/*
 * Retrieval callback that records the taxon id of each received document in the public taxaIds
 * list and returns CONTINUE. The list must be assigned before use, and each document must be an
 * AbstractGenbankDocument or the cast throws ClassCastException. The remaining callback methods do
 * nothing, and the Action-returning ones return null.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback.Action;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;
import java.util.Map;

public class TaxaIdOperation$3 extends RetrieveCallback {
    public List taxaIds;

    @Override
    public Action add(PluginDocument pluginDocument, Map downloadedUrlsToFiles) {
        String id = ((AbstractGenbankDocument)pluginDocument).getTaxaId();
        // A repeated id is only logged and then added again, so the list can hold duplicates.
        if(taxaIds.contains(id)) {Logs.d("already got result =" +id);}

        taxaIds.add(id);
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
