/*
 * Wraps another retrieve callback, forwarding each downloaded document to it while recording the
 * document's SummaryId field value in one shared list. getStillToDownload then compares each BLAST
 * hit's GID against that list, so its answer reflects only documents added before it is called.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class IdRecordingCallback extends RetrieveCallback {
    private final RetrieveCallback internal;
    private final List<String> downloadedSummaryIds = new ArrayList<String>();

    IdRecordingCallback(RetrieveCallback callback) {
        internal = callback;
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        downloadedSummaryIds.add((String)document.getFieldValue("SummaryId"));
        internal.add(document, searchResultProperties);
    }

    /**
     * The annotated form is recorded and forwarded only when its document is loaded; an unloaded
     * document is dropped, so its hit still counts as remaining. A loaded document that is not a
     * GenBankSequenceDocument fails the cast.
     */
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        PluginDocument doc = document.getDocumentOrNull();
        if(doc != null) {
            GenBankSequenceDocument gbDoc = (GenBankSequenceDocument)doc;
            downloadedSummaryIds.add((String)gbDoc.getFieldValue("SummaryId"));
            internal.add(document, searchResultProperties);
        }
    }

    /**
     * Each hit costs a linear search of the recorded list, and the input order is kept in the
     * result.
     */
    List<AbstractBlastHitDocument> getStillToDownload(AbstractBlastHitDocument[] blast) {
        List<AbstractBlastHitDocument> remaining = new ArrayList<AbstractBlastHitDocument>();
        for (AbstractBlastHitDocument hitDocument : blast) {
            String gid = AbstractBlastHitDocument.getGID(hitDocument.getId());
            if(!downloadedSummaryIds.contains(gid)) {
                remaining.add(hitDocument);
            }
        }
        return remaining;
    }
}
