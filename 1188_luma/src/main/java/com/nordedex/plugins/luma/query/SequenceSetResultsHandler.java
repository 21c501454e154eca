/*
 * Turns each row of a sequence-set search page into imported nucleotide documents and hands them
 * to the retrieve callback. For each non-null row it drops repeats of a registration ID and parses
 * the row's sequence JSON with metadata built from the row. It keeps only nucleotide documents
 * without invalid residues and sends each problem to the ResultErrorReporter, which in strict mode
 * throws and ends the page. The set of seen IDs lasts as long as the handler, so repeats are
 * caught across all pages of a search.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.LumaDocumentMetadata;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.models.SequenceSetResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

public class SequenceSetResultsHandler<V extends SequenceSetResults> implements ResultHandler<V> {
    private final ResultErrorReporter errorReporter;
    private final RetrieveCallback callback;
    private final String label;
    private final SearchTermMatcher matcher;
    /**
     * HashSet accepts null, so all rows without a registration ID count as a single ID.
     */
    private final Set<String> seenRegistrationIds = new HashSet<>();

    public SequenceSetResultsHandler(RetrieveCallback callback, String label, ImportOptions importOptions,
                                     SearchTermMatcher matcher) {
        this.errorReporter = new ResultErrorReporter(importOptions);
        this.callback = callback;
        this.label = label;
        this.matcher = matcher;
    }

    @Override
    public void handleResults(SqlQueryResult<? extends V> sqlQueryResult) throws IOException {
        if (sqlQueryResult.getData().isEmpty()) {
            return;
        }
        for (V v : sqlQueryResult.getData()) {
            // Null rows are skipped rather than failing the whole page.
            if (v == null) {
                continue;
            }
            processResult(v);
        }
    }

    private void processResult(SequenceSetResults result) throws IOException {
        String materialId = result.getMaterialID();
        String registrationId = result.getRegistrationID();
        String insertName = result.getName();
        boolean matchByName = matcher.matches(result.getSetName());

        // Skip registration IDs already seen, unless the set name matches the search term
        if (seenRegistrationIds.contains(registrationId) && !matchByName) {
            return;
        } else {
            seenRegistrationIds.add(registrationId);
        }

        LumaDocumentMetadata metadata = new LumaDocumentMetadata()
                .setSetId(result.getSetID())
                .setMaterialId(materialId)
                .setRegistrationId(registrationId)
                .setSetName(result.getSetName());

        List<SequenceDocument> docs;
        try {
            docs = LumaUtils.importSequenceJson(result.getSequenceJSON(), metadata);
        } catch (DocumentImportException e) {
            // Outside strict mode, the row is skipped and later rows continue.
            errorReporter.reportInvalidJson(insertName, materialId, registrationId, e);
            return;
        }
        for (SequenceDocument doc : docs) {
            // Amino acid documents are reported against the expected nucleotide type and are not
            // added.
            if (doc instanceof AminoAcidSequenceDocument) {
                errorReporter.reportWrongType(doc, SequenceType.NUCLEOTIDE);
                continue;
            }
            // Documents with invalid residues are reported and dropped.
            if (!errorReporter.isValid(doc)) {
                continue;
            }
            addDocument(insertName, materialId, (NucleotideSequenceDocument) doc);
        }
    }
    private void addDocument(String insertName, String materialId, NucleotideSequenceDocument document) {
        // Metadata is read back from the parsed document and applied to the new wrapper.
        LumaDocumentMetadata metadata = LumaDocumentMetadata.forDocument(document);

        AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(document);

        // Prefer insert name, fall back to material ID
        String baseName = null;
        if (insertName != null && !insertName.isBlank()) {
            baseName = insertName;
        } else if (materialId != null && !materialId.isBlank()) {
            baseName = materialId;
        }
        // Example with label Sets: insert name ins1 gives "ins1 (Sets)"; a blank insert name with
        // material M1 gives "M1 (Sets)"; both blank give just "Sets".
        newDoc.setName(baseName != null ? baseName + " (" + label + ")" : label);

        metadata.applyTo(newDoc);
        callback.add(newDoc, Collections.emptyMap());
    }

    /**
     * Nothing is buffered, so there is nothing to flush at the end.
     */
    @Override
    public void finish() {}
}
