/*
 * Supplies the manual-entry query choice. When it is selected, it turns the documents built from
 * the text in ManualQueryOptions into a whole-sequence selection and reports that options object's
 * query type. The first of those documents decides the sequence type for all of them.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;

import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * User populates the options with the text for their sequence query.
 */
public class SpecifyQueryOptionValue extends InputMethodOptionValue {
    /**
     * Holds the entered query; extractSelection and getQueryType both read from it on each call,
     * so edits made after construction are seen.
     */
    private final ManualQueryOptions manualQueryOptions;

    public SpecifyQueryOptionValue(ManualQueryOptions manualQueryOptions) {
        super("specifyQuery", "Enter unformatted or FASTA sequence", "", true, null);
        this.manualQueryOptions = manualQueryOptions;
    }

    @Override
    public SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException {
        // The documents are fetched afresh on each call. The first one alone sets the type: an
        // amino acid first document makes the whole selection amino acid, and any other kind makes
        // it nucleotide.
        List<AnnotatedPluginDocument> doc = manualQueryOptions.getQueryDocuments(true);
        SequenceType type = ((SequenceDocument) doc.get(0).getDocument()) instanceof AminoAcidSequenceDocument ?
                SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
        SequenceSelection selection = SequenceSelection.getTotalSelection(doc, type, SequenceSelection.SequenceDocumentType.Sequence);
        return new SequenceSelectionWithDocuments(doc, selection, extractionStrategy);
    }

    @Override
    public boolean usesDocumentSelection() {
        // Reporting true means isBatchable in QueryInputMethodOptions treats manual entry as
        // batchable.
        return true;
    }

    @Override
    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return manualQueryOptions.getQueryType();
    }
}
