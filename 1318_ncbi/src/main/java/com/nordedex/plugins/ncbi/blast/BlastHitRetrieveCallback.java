/*
 * Wraps another RetrieveCallback and fills BLAST hits with data from the original query sequences
 * before passing them on. The constructor indexes the query sequences by name, unless their names
 * are to be ignored. Each incoming document, plain or annotated, is first matched by name to a
 * query sequence, and the matching part of that sequence is copied into the hit. When a
 * DatabaseService is given, the document is then retrieved through that service and the results
 * are forwarded to the delegate with the original search result properties; otherwise the document
 * goes to the delegate directly.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RetrieveCallback used to pass the extracted part of the query sequence to a BlastHitDocument.
 */
public class BlastHitRetrieveCallback extends RetrieveCallback {

    /**
     * The wrapped callback that receives every document after processing, either directly or from
     * the retrieval.
     */
    private RetrieveCallback delegate;
    private final DatabaseService databaseService;
    /**
     * Stays null when query names are ignored, which turns off sequence matching.
     */
    private Map<String, SequenceDocument> documentsByName;

    public BlastHitRetrieveCallback(RetrieveCallback delegate, List<? extends SequenceDocument> querySequences, DatabaseService databaseService, boolean ignoreQuerySequenceNames) {
        super(delegate);
        this.delegate = delegate;
        this.databaseService = databaseService;
        assert querySequences != null; // May be empty
        if (!ignoreQuerySequenceNames) {
            documentsByName = new HashMap<String, SequenceDocument>();
            for (SequenceDocument sequenceDocument : querySequences) {
                // If two query sequences share a name, the later one replaces the earlier in the
                // map.
                documentsByName.put(sequenceDocument.getName(), sequenceDocument);
            }
        }
    }

    protected void _add(final PluginDocument document, Map<String, Object> searchResultProperties) {
        applyMatchingSequence(document);
        if (databaseService != null) {
            // The plain document is wrapped as an annotated document because the service's
            // retrieve method takes annotated documents.
            retrieveAndAdd(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
        } else {
            delegate.add(document, searchResultProperties);
        }
    }

    protected void _add(final AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        // getDocumentOrNull may return null; asBlastHitDocument returns null for it, so matching
        // is skipped.
        applyMatchingSequence(document.getDocumentOrNull());
        if (databaseService != null) {
            retrieveAndAdd(document, searchResultProperties);
        } else {
            delegate.add(document, searchResultProperties);
        }
    }

    private void retrieveAndAdd(final AnnotatedPluginDocument document, final Map<String, Object> searchResultProperties) {
        // The properties reported by the service are ignored, and the properties of the original
        // search result are forwarded instead.
        RetrieveCallback retrieveCallback = new RetrieveCallback(){
            @Override
            protected void _add(PluginDocument document, Map<String, Object> _searchResultProperties) {
                delegate.add(document, searchResultProperties);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> _searchResultProperties) {
                delegate.add(document, searchResultProperties);
            }
        };
        try {
            databaseService.retrieve(new AnnotatedPluginDocument[]{document}, retrieveCallback, new URN[0]);
        } catch (DatabaseServiceException e) {
            // Wrapped in a runtime exception because the _add methods declare no checked
            // exceptions.
            throw new RuntimeDatabaseServiceException(e);
        }
    }

    private void applyMatchingSequence(PluginDocument doc) {
        AbstractBlastHitDocument blastDoc = BlastHitUtils.asBlastHitDocument(doc);
        if (blastDoc == null) {
            return;
        }
        // no query sequences are kept when their names are ignored
        if (documentsByName == null) {
            return;
        }
        // The hit's query is its sequence document at index 0; the original sequence with the same
        // name fills it over the hit's query range, and if no name matches the hit is left
        // unchanged.
        DefaultSequenceDocument blastQuery = blastDoc.getSequenceDocument(0);
        SequenceDocument original = documentsByName.get(blastQuery.getName());
        if (original != null) {
            BlastHitUtils.extractInto(original, blastQuery, blastDoc.getQueryRange());
        }
    }

    public RetrieveCallback getDelegate() {
        return delegate;
    }
}
