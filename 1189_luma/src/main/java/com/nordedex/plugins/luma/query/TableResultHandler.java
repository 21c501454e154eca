/*
 * Turns table query rows into nucleotide sequence documents for a retrieve callback. Each row's
 * sequence JSON is converted with the row's material and registration ids attached as metadata. A
 * row is recorded through the error reporter and skipped when conversion fails, when it yields
 * more than one sequence or an amino-acid sequence, or when it fails the reporter's validity
 * check. The remaining rows are added to the callback under the row's name. Nothing is buffered
 * between pages, so finishedHandling has nothing to do.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.LumaDocumentMetadata;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.TableResult;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

class TableResultHandler implements SequenceResultHandler<TableResult> {
    private final QueryResultErrorReporter errorReporter;
    private final RetrieveCallback callback;

    TableResultHandler(RetrieveCallback callback, QueryResultErrorAggregator errorAggregator) {
        this.errorReporter = new QueryResultErrorReporter(errorAggregator);
        this.callback = callback;
    }

    @Override
    public void handleResults(SqlQueryResult<? extends TableResult> results) throws IOException {
        if (results.getData().isEmpty()) {
            return;
        }

        for (TableResult sequencingResult : results.getData()) {
            // Null rows in a page are skipped silently, with no error record.
            if (sequencingResult == null) {
                continue;
            }

            handleResult(sequencingResult);
        }
    }

    @Override
    public void finishedHandling() {
        // No-op
    }

    private void handleResult(TableResult result) throws IOException {
        LumaDocumentMetadata metadata = new LumaDocumentMetadata()
                .withMaterialId(result.materialId)
                .withRegistrationId(result.registrationId);

        List<SequenceDocument> sequenceDocuments;
        try {
            sequenceDocuments = LumaUtils.convertSequenceJsonToSequenceDocuments(result.sequenceJson, metadata);
        } catch (DocumentImportException e) {
            // A conversion failure affects only this row, and the rest of the page is still
            // handled.
            errorReporter.recordSequenceJsonConversionFailure(result.name, result.materialId, result.registrationId, e);
            return;
        }

        // More than one sequence from a single row is reported together with the count, and the
        // row is skipped.
        if (sequenceDocuments.size() > 1) {
            errorReporter.recordUnexpectedResultCount(result.name, sequenceDocuments.size());
            return;
        }

        SequenceDocument document = sequenceDocuments.getFirst();
        if (document instanceof AminoAcidSequenceDocument) {
            errorReporter.recordUnexpectedSequenceType(document, SequenceType.NUCLEOTIDE);
            return;
        }
        if (!errorReporter.isDocumentValid(document)) {
            return;
        }
        // Amino-acid documents were rejected above, so only other sequence types reach this cast.
        addSequenceDocument(result.name, (DefaultNucleotideSequence) document);
    }

    private void addSequenceDocument(String name, DefaultNucleotideSequence sequence) {
        LumaDocumentMetadata lifted = LumaDocumentMetadata.liftFromSequence(sequence);

        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(sequence);
        // The row's name is set before the metadata taken from the sequence is applied, and the
        // document goes to the callback with an empty property map.
        apd.setName(name);
        lifted.applyTo(apd);
        callback.add(apd, Collections.emptyMap());
    }
}
