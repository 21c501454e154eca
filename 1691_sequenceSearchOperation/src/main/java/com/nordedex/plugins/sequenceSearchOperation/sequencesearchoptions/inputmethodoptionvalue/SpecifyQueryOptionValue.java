/*
 * Turns a manually entered query, held by ManualQueryOptions, into a query input. Extraction asks
 * those options for documents, takes amino acid or nucleotide type from the first document, and
 * selects every sequence in full. The base class gets a null query type, and getQueryType reads
 * the type from the manual options instead.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;

import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class SpecifyQueryOptionValue extends InputMethodOptionValue {

    private final ManualQueryOptions queryOptions;

    public SpecifyQueryOptionValue(ManualQueryOptions queryOptions) {
        super("specifyQuery", "Enter unformatted or FASTA sequence", "", true, null);
        this.queryOptions = queryOptions;
    }

    @Override
    public SequenceSelectionWithDocuments extract(SequenceSelectionWithDocuments.ExtractionStrategy strategy) throws DocumentOperationException {
        // Plain extraction passes false for removeDocuments, so the second getQueryDocuments
        // argument is true.
        return extractQuery(strategy, false);
    }

    public SequenceSelectionWithDocuments extractQuery(SequenceSelectionWithDocuments.ExtractionStrategy strategy, boolean removeDocuments) throws DocumentOperationException {
        // The second argument is the negation of removeDocuments, and only the first document sets
        // the sequence type, so the list must be non-empty.
        List<AnnotatedPluginDocument> docs = queryOptions.getQueryDocuments(true, !removeDocuments);
        SequenceType type = docs.get(0).getDocument() instanceof AminoAcidSequenceDocument ?
                SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
        // The selection covers every returned document in full, as plain sequences of the chosen
        // type.
        return new SequenceSelectionWithDocuments(docs, SequenceSelection.getTotalSelection(docs, type, SequenceSelection.SequenceDocumentType.Sequence), strategy);
    }

    @Override
    public boolean isManualEntry() {
        return true;
    }

    @Override
    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return queryOptions.getQueryType();
    }

}
