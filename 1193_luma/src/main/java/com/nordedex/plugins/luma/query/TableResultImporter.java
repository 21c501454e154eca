/*
 * Turns each row of a table query page into a nucleotide document and adds it to the retrieve
 * callback as pages arrive, so finish has nothing left to do. A row's sequence JSON is translated
 * together with its material and registration ids. Rows that fail translation, give more than one
 * document, are amino acid or fail validation are reported through LumaErrorHandler and skipped,
 * and the rest of the page carries on.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.ImportRequestBuilder;
import com.nordedex.plugins.luma.ProductTranslator;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.TableResult;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

class TableResultImporter implements QueryResultHandler<TableResult> {

    TableResultImporter(RetrieveCallback callback, QueryOptions options) {
        this.errorReporter = new LumaErrorHandler(options);
        this.callback = callback;
    }

    @Override
    public void handleResults(SqlQueryResult<? extends TableResult> result) throws IOException {
        if (result.getData().isEmpty()) {
            return;
        }

        for (TableResult item : result.getData()) {
            // Null rows are skipped without any report.
            if (item == null) {
                continue;
            }
            importResult(item);
        }
    }

    @Override
    public void finish() { }

    private void importResult(TableResult result) throws IOException {
        ImportRequestBuilder request = new ImportRequestBuilder()
                .withMaterialId(result.materialId)
                .withRegistrationId(result.registrationId);
        List<SequenceDocument> translated;
        try {
            translated = ProductTranslator.translate(result.sequenceJson, request);
        } catch (DocumentImportException e) {
            errorReporter.reportInvalidJson(result.name, result.materialId, result.registrationId, e);
            return;
        }
        // Two or more translated documents count as an error for the whole row, and none of them
        // is added.
        if (translated.size() > 1) {
            errorReporter.reportIncorrectDocumentCount(result.name, translated.size());
            return;
        }
        SequenceDocument document = translated.getFirst();
        // Amino acid output is rejected, and the report names nucleotide as the type this importer
        // needs.
        if (document instanceof AminoAcidSequenceDocument) {
            errorReporter.reportWrongSequenceType(document, SequenceType.NUCLEOTIDE);
            return;
        }
        if (!errorReporter.isValidDocument(document)) {
            return;
        }
        // The cast assumes every document that passes the checks above is a
        // DefaultNucleotideSequence.
        addDocument(result.name, (DefaultNucleotideSequence) document);
    }

    private void addDocument(String name, DefaultNucleotideSequence seq) {
        // This request is derived from the sequence and applied after the row name is set. It is
        // separate from the id-based request used for translation.
        ImportRequestBuilder request = ImportRequestBuilder.forSequence(seq);
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(seq);
        doc.setName(name);
        request.applyTo(doc);
        callback.add(doc, Collections.emptyMap());
    }

    private final LumaErrorHandler errorReporter;
    private final RetrieveCallback callback;
}
