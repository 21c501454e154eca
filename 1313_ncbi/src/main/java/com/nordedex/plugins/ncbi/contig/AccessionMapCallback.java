/*
 * Gathers the GenBank sequence documents that a retrieval delivers into a map keyed by accession
 * with the version stripped, so callers can look up each piece by its bare accession once
 * retrieval ends. Both add paths, for plain and for annotated documents, reach one shared helper
 * that casts to GenBankSequenceDocument and stores the result.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.IdExtractor;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.util.HashMap;
import java.util.Map;

public class AccessionMapCallback extends CountingRetrieveCallback {


    /**
     * A later document whose accession differs only in version replaces the earlier entry;
     * getDocumentsByAccession hands out this map itself, not a copy.
     */
    final Map<String, GenBankSequenceDocument> documentsByAccession = new HashMap<String, GenBankSequenceDocument>();

    protected AccessionMapCallback(RetrieveCallback actualCallback, int maxCount, long offset) {
        super(actualCallback, maxCount, offset);
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        // Any document that is not a GenBankSequenceDocument fails here with ClassCastException.
        addDocument((GenBankSequenceDocument) document);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        // getDocumentOrThrow is given IllegalStateException as its failure type, so an annotated
        // document that cannot be loaded fails with that exception.
        addDocument((GenBankSequenceDocument) document.getDocumentOrThrow(IllegalStateException.class));
    }

    private void addDocument(GenBankSequenceDocument document) {
        documentsByAccession.put(IdExtractor.stripVersion(document.getAccession()), document);
    }

    public Map<String, GenBankSequenceDocument> getDocumentsByAccession() {
        return documentsByAccession;
    }

}
