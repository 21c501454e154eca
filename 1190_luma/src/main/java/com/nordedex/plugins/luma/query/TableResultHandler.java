/*
 * Turns the rows of a SQL query result into nucleotide documents and passes them to the search
 * callback. accept walks the rows and skips nulls. importResult parses each row's sequence JSON
 * with the row's material and registration ids attached as metadata. It reports and drops a row
 * that fails to parse, yields more than one sequence, is a protein, or fails the reporter's
 * validation. addDocument then moves that metadata from the sequence onto the document that wraps
 * it.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.LumaMetadata;
import com.nordedex.plugins.luma.LumaUtilities;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.TableResult;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

class TableResultHandler implements ResultSink<TableResult> {
    private final SearchErrorReporter reporter;
    private final RetrieveCallback callback;

    TableResultHandler(RetrieveCallback callback, QueryConfig queryConfig) {
        // Each handler gets its own reporter, built from the query's config, so problems found
        // here are recorded for that search.
        reporter = new SearchErrorReporter(queryConfig);
        this.callback = callback;
    }

    @Override
    public void accept(SqlQueryResult<? extends TableResult> result) throws IOException {
        if (result.getData().isEmpty()) {
            return;
        }
        for (TableResult table : result.getData()) {
            if (table == null) {
                continue;
            }
            importResult(table);
        }
    }

    @Override
    public void finish() {
        // Nothing to do
    }

    private void importResult(TableResult row) throws IOException {
        // The ids go into the importer with the JSON so they come back attached to each parsed
        // sequence.
        LumaMetadata metadata = new LumaMetadata()
                .withMaterialId(row.materialId)
                .withRegistrationId(row.registrationId);

        List<SequenceDocument> documents;
        try {
            documents = LumaUtilities.importSequenceJson(row.sequenceJson, metadata);
        } catch (DocumentImportException e) {
            reporter.reportInvalidSequenceJson(row.name, row.materialId, row.registrationId, e);
            return;
        }
        // A row whose JSON holds more than one sequence is reported with its count and skipped
        // entirely, not split into several documents.
        if (documents.size() > 1) {
            reporter.reportWrongCount(row.name, documents.size());
            return;
        }

        SequenceDocument doc = documents.getFirst();
        // Protein sequences are reported as the wrong type and dropped, so only nucleotide rows go
        // on to validation and the add.
        if (doc instanceof AminoAcidSequenceDocument) {
            reporter.reportNotOfType(doc, SequenceType.NUCLEOTIDE);
            return;
        }

        if (!reporter.validateDocument(doc)) {
            return;
        }
        addDocument(row.name, (DefaultNucleotideSequence) doc);
    }

    private void addDocument(String name, DefaultNucleotideSequence sequence) {
        // The metadata is taken off the sequence and saved on the wrapping document instead, after
        // the row's name replaces the document's default one.
        LumaMetadata metadata = LumaMetadata.removeFromSequence(sequence);
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(sequence);
        doc.setName(name);
        metadata.saveToDocument(doc);

        // The document is added with an empty map of extra search fields.
        callback.add(doc, Collections.emptyMap());
    }
}
