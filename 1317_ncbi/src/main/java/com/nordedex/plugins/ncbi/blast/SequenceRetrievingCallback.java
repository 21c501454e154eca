/*
 * Stands between a BLAST search backend and the caller's callback. Each incoming hit first gets
 * its query sequence attached, matched by name. It is then passed on unchanged, or first expanded
 * through a retrieval service into the full hit documents that go on to the delegate. Retrieval
 * failures are rethrown unchecked because the add hooks cannot throw checked exceptions.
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

public class SequenceRetrievingCallback extends RetrieveCallback {

    private RetrieveCallback delegate;
    private final DatabaseService retrievalService;
    /**
     * Built once in the constructor; if two queries share a name, the later one replaces the
     * earlier.
     */
    private Map<String, SequenceDocument> sequencesByName;

    /**
     * @param delegate A retrieve callback
     * @param queries the query sequences, matched to hits by name
     * @param retrievalService the service to use to retrieve full hit documents,
     * or null to add the documents directly to the delegate.
     */
    public SequenceRetrievingCallback(RetrieveCallback delegate, List<? extends SequenceDocument> queries, DatabaseService retrievalService) {
        super(delegate);
        this.delegate = delegate;
        this.retrievalService = retrievalService;
        assert queries != null;
        sequencesByName = new HashMap<String, SequenceDocument>();
        for (SequenceDocument query : queries) {
            sequencesByName.put(query.getName(), query);
        }
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> databaseSpecificMetadata) {
        attachSequence(document);

        // With a retrieval service, the bare document is wrapped as an annotated document first,
        // because retrieve only accepts annotated documents.
        if(retrievalService != null) {
            AnnotatedPluginDocument summary = DocumentUtilities.createAnnotatedPluginDocument(document);
            retrieveAndAdd(summary, databaseSpecificMetadata);
        }
        else {
            delegate.add(document, databaseSpecificMetadata);
        }
    }

    @Override
    protected void _add(AnnotatedPluginDocument summary, Map<String, Object> databaseSpecificMetadata) {
        attachSequence(summary.getDocumentOrNull());

        if(retrievalService != null) {
            retrieveAndAdd(summary, databaseSpecificMetadata);
        }
        else {
            delegate.add(summary, databaseSpecificMetadata);
        }}

    private void retrieveAndAdd(AnnotatedPluginDocument summary, final Map<String, Object> attributes) {
        // Whatever the retrieval returns is forwarded with the metadata of the original search
        // hit; the retrieval's own metadata is dropped.
        RetrieveCallback callback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> databaseSpecificMetadata) {
                delegate.add(document, attributes);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> databaseSpecificMetadata) {
                delegate.add(document, attributes);
            }
        };

        try {
            retrievalService.retrieve(new AnnotatedPluginDocument[] {summary}, callback, new URN[0]);
        } catch (DatabaseServiceException e) {
            // BlastSequenceSearchService.sequenceSearch catches this wrapper and rethrows the
            // inner exception unless the search was canceled.
            throw new RuntimeDatabaseServiceException(e);
        }
    }

    /**
     * Documents that are not BLAST hits are passed on untouched. For a hit, the aligned sequence
     * at index 0 carries the query's name. If that name matches a query, the query sequence is
     * attached over the hit's query range.
     */
    private void attachSequence(PluginDocument document) {
        AbstractBlastHitDocument hit = BlastSummaries.toHitDocument(document);
        if(hit == null) {
            return;
        }
        DefaultSequenceDocument hitSequence = hit.getAlignedSequence(0);
        SequenceDocument querySequence = sequencesByName.get(hitSequence.getName());
        if(querySequence != null) {
            BlastSummaries.attachQuerySequence(querySequence, hitSequence, hit.getQueryRange());
        }
    }

    public RetrieveCallback getDelegate() {
        return delegate;
    }
}
