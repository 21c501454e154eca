/*
 * Wraps a RetrieveCallback: each added document is forwarded to the wrapped callback after its
 * Summary ID field is recorded, so filterNew can later return the hits that got no record. It also
 * keeps the last byte count passed to _setStatus and reports it again after every add.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.progress;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DedupingRetrieveCallback extends RetrieveCallback {

    private final RetrieveCallback delegate;
    /**
     * Summary IDs in arrival order; duplicates are kept, and contains checks scan the whole list.
     */
    private final List<String> retrievedIds = new ArrayList<String>();

    DedupingRetrieveCallback(RetrieveCallback delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        // The Summary ID holds the hit label that GenBankHitDocumentBuilder stored, so it can be
        // compared with getHitLabel in filterNew.
        String id = (String) document.getFieldValue(GenBankHitDocumentBuilder.summaryIdField.getCode());
        retrievedIds.add(id);
        delegate.add(document, searchResultProperties);
        _setStatus(null, -1, false, -1, bytesDownloaded, -1);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        // Annotated documents whose underlying document is not loaded are skipped and neither
        // recorded nor forwarded.
        GenBankSequenceDocument doc = (GenBankSequenceDocument) document.getDocumentOrNull();
        if (doc != null) {
            _add(doc, searchResultProperties);
        }
    }

    /**
     * Keeps the input order and returns every hit whose label was not recorded.
     */
    List<AbstractBlastHitDocument> filterNew(AbstractBlastHitDocument[] documents) {
        List<AbstractBlastHitDocument> filtered = new ArrayList<AbstractBlastHitDocument>();
        for (AbstractBlastHitDocument document : documents) {
            String id = document.getHitLabel();
            if(!retrievedIds.contains(id)) {
                filtered.add(document);
            }
        }
        return filtered;
    }

    /**
     * Zero until the first status update arrives.
     */
    private long bytesDownloaded = 0;
    @Override
    protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
        bytesDownloaded = numberOfBytesDownloaded;
        super._setStatus(message, totalNumberOfDocuments, approximated, predictedTimeToRetrive, numberOfBytesDownloaded, totalNumberOfBytesToDownload);
    }
}
