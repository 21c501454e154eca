/*
 * Runs caller-supplied SQL page by page, where each row holds a name and the sequence JSON of one
 * nucleotide sequence. The nested collector parses pages into name and sequence pairs, and after
 * the run every pair is published to the retrieve callback as a named document. It follows the
 * same order as BaseQuery (run, skip pages once cancelled, then publish) but does not extend it.
 */
package com.nordedex.plugins.luma.retrieval;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaUtilities;
import com.nordedex.plugins.luma.SequenceRequest;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.TableResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableRetriever {

    protected SqlQueryContinuer<TableResult> executor;
    protected int pageSize;
    private final PairDocumentCollector collector;

    public TableRetriever(String rawSql, int pageSize, RetrieveCallback callback) {
        this.executor = new SqlQueryContinuer<>(rawSql, TableResult.class);
        this.pageSize = pageSize;
        this.collector = new PairDocumentCollector(callback);
        // executor::cancel binds executor now, so it must already be assigned.
        callback.addSearchCancelledListener(executor::cancel);
    }

    public void execute() throws LumaAPIServerStatusException {
        // Checked exceptions from a page are wrapped in IllegalStateException; pages after
        // cancellation are skipped.
        executor.run(pageSize, result -> {
            try {
                if(executor.isCancelled()) return;
                collector.addResults(result);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        collector.publish();
    }

    private static class PairDocumentCollector {

        /**
         * Display name and sequence per row, kept in row order for publish.
         */
        private final List<Pair<String, DefaultNucleotideSequence>> documents = new ArrayList<>();
        private final RetrieveCallback callback;

        PairDocumentCollector(RetrieveCallback callback) {
            this.callback = callback;
        }

        void addResults(SqlQueryResult<TableResult> result) {
            if(result.getData().isEmpty()) return;
            for (TableResult tableResult : result.getData()) {
                if(tableResult == null) continue;
                addResult(tableResult);
            }
        }

        void publish() {
            // Publishing follows row order across all pages.
            documents.forEach(doc -> {
                SequenceDocument document = doc.getItemB();
                AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
                // The row's name replaces the name of the annotated document.
                annotatedPluginDocument.setName(doc.getItemA());
                SequenceRequest.forSequence(document).applyTo(annotatedPluginDocument);
                callback.add(annotatedPluginDocument, Collections.emptyMap());
            });
        }

        private void addResult(TableResult tableResult) {
            SequenceRequest request = new SequenceRequest()
                    .withMaterialId(tableResult.materialId)
                    .withRegistrationId(tableResult.registrationId);
            List<SequenceDocument> sequenceDocuments = LumaUtilities.parseSequences(tableResult.sequenceJson , request);
            // Exactly one document is expected per row: more than one throws here, and none makes
            // getFirst throw NoSuchElementException.
            if(sequenceDocuments.size() > 1) {
                throw new IllegalStateException("Luma returned multiple documents for a query that should have one document.");
            }
            SequenceDocument sequenceDocument = sequenceDocuments.getFirst();
            // Amino-acid results are rejected; any other document is cast to
            // DefaultNucleotideSequence.
            if(sequenceDocument instanceof AminoAcidSequenceDocument) {
                throw new IllegalStateException("The construct returned from Luma is not a nucleotide document.");
            }
            documents.add(new Pair<>(tableResult.name, (DefaultNucleotideSequence)sequenceDocument));
        }
    }

}
