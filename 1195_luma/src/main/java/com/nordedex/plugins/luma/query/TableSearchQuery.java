/*
 * Runs a caller-supplied SQL query page by page and publishes one document per returned row, each
 * named after that row. Unlike the SearchQuery subclasses it takes the SQL text as given. Its
 * private collector parses every page into a list and publishes the whole list only after
 * forEachPage returns. A cancelled search skips later pages but still publishes what was already
 * collected.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.luma.LumaDocuments;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.TableResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableSearchQuery {
    protected SqlQuery<TableResult> query;
    protected int pageSize;
    private final TableResultCollector collector;

    public TableSearchQuery(String query, int pageSize, RetrieveCallback callback) {
        this.query = new SqlQuery<>(query, TableResult.class);
        this.pageSize = pageSize;
        this.collector = new TableResultCollector(callback);
        callback.addSearchCancelledListener(this.query::cancel);
    }

    public void execute() {
        this.query.forEachPage(pageSize, result -> {
            try {
                if(query.isCancelled()) {
                    return;
                }
                collector.collectResults(result);
            }catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        collector.publishDocuments();
    }


    private static class TableResultCollector {
        /**
         * Pairs of row name and parsed document, kept in row order until publishDocuments.
         */
        private final List<Pair<String, SequenceDocument>> documents = new ArrayList<>();
        private final RetrieveCallback callback;

        TableResultCollector(RetrieveCallback callback) {
            this.callback = callback;
        }

        void collectResults(SqlQueryResult<TableResult> result) {
            if (result.getData().isEmpty()) {
                return;
            }
            for (TableResult t : result.getData()) {
                // Null rows in a page are skipped rather than parsed.
                if (t == null) {
                    continue;
                }
                collectTableResult(t);
            }
        }

        /**
         * Each collected document is wrapped and renamed to its row name before being added, in
         * collection order.
         */
        void publishDocuments() {
            documents.forEach(docPairs -> {
                        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(docPairs.getItemB());
                        doc.setName(docPairs.getItemA());
                        callback.add(doc, Collections.emptyMap()); }
            );
        }


        private void collectTableResult(TableResult result) {
            // The material and registration ids go into the parsed document's metadata.
            List<SequenceDocument> documentList = LumaDocuments.parseSequences(
                    result.sequenceJson,
                    LumaDocuments.MetadataBuilder
                            .create()
                            .setMaterialId(result.materialId)
                            .setRegistrationId(result.registrationId));

            // Each row must parse to at most one document: zero adds nothing, and two or more
            // abort the search.
            if (documentList.size() > 1) {
                throw new IllegalStateException("Luma returned multiple documents for a query that should have one document.");
            }
            for (SequenceDocument document : documentList) {
                // Only documents that are not amino acid are kept; an amino acid result throws.
                if (document instanceof AminoAcidSequenceDocument) {
                    throw new IllegalStateException("The construct returned from Luma is not a nucleotide document.");
                }
                documents.add(new Pair(result.name, document));
            }
        }
    }
}
