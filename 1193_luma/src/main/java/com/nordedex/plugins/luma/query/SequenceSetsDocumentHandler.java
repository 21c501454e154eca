/*
 * Turns rows of a sequence-set search into nucleotide documents. For each non-null row, the
 * sequence JSON is imported with an ImportRequestBuilder that carries the row's set, material and
 * registration ids. JSON that fails to import, amino acid documents and documents with invalid
 * residues are reported and skipped. The rest get a display name and are added to the retrieve
 * callback. Errors go through a LumaErrorHandler, which may throw in strict mode.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.ImportRequestBuilder;
import com.nordedex.plugins.luma.SequenceJsonImporter;
import com.nordedex.plugins.luma.models.SequenceSetResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class SequenceSetsDocumentHandler<V extends SequenceSetResults> implements QueryResultHandler<V> {
    private final LumaErrorHandler errorHandler;
    private final RetrieveCallback callback;
    private final String label;

    public SequenceSetsDocumentHandler(RetrieveCallback callback, String label, QueryOptions options) {
        this.errorHandler = new LumaErrorHandler(options);
        this.callback = callback;
        this.label = label;
    }

    @Override
    public void handleResults(SqlQueryResult<? extends V> results) throws IOException {
        if (results.getData().isEmpty()) {
            return;
        }

        for (SequenceSetResults result : results.getData()) {
            if (result == null) {
                continue;
            }
            // The row is already a V from the results list; the cast only restores the type
            // parameter lost by iterating as SequenceSetResults.
            importResult((V) result);
        }
    }

    private void importResult(V result) throws IOException {
        String materialID = result.getMaterialID();
        String registrationID = result.getRegistrationID();
        String name = result.getName();

        ImportRequestBuilder requestBuilder = new ImportRequestBuilder()
                .withSetId(result.getSetID())
                .withMaterialId(materialID)
                .withRegistrationId(registrationID)
                .withSetName(result.getSetName());

        List<SequenceDocument> sequenceDocuments;
        try {
            // A failed import reports the whole row and drops it, so no document from that row is
            // added.
            sequenceDocuments = SequenceJsonImporter.importSequences(result.getSequenceJSON(), requestBuilder);
        } catch (DocumentImportException e) {
            errorHandler.reportInvalidJson(name, materialID, registrationID, e);
            return;
        }

        // Amino acid documents are reported as not NUCLEOTIDE. The cast below assumes that every
        // other document here is a nucleotide document.
        for (SequenceDocument document : sequenceDocuments) {
            if (document instanceof AminoAcidSequenceDocument) {
                errorHandler.reportWrongSequenceType(document, SequenceType.NUCLEOTIDE);
                continue;
            }

            if (!errorHandler.isValidDocument(document)) {
                continue;
            }

            addNucleotideDocument(name, materialID, (NucleotideSequenceDocument) document);
        }
    }

    private void addNucleotideDocument(String name, String materialId, NucleotideSequenceDocument doc) {
        // The builder is taken from the plain document and applied to the annotated wrapper after
        // it has been named.
        ImportRequestBuilder importRequestBuilder = ImportRequestBuilder.fromDocument(doc);

        AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(doc);

        // The name prefers the row name, then the material id, followed by the handler label in
        // parentheses. Name "pX" with label "Inserts" gives "pX (Inserts)", a blank name with
        // material "M7" gives "M7 (Inserts)", and both blank give just "Inserts".
        String preferredName = null;
        if (name != null && !name.isBlank()) {
            preferredName = name;
        } else if (materialId != null && !materialId.isBlank()) {
            preferredName = materialId;
        }

        annotatedDoc.setName(preferredName != null ? preferredName + " (" + label + ")" : label);
        importRequestBuilder.applyTo(annotatedDoc);
        callback.add(annotatedDoc, Collections.emptyMap());
    }

    /**
     * Documents go to the callback as each row is handled, so nothing is left to flush.
     */
    @Override
    public void finish() {

    }
}
