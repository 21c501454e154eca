/*
 * Search input that queries with a profile of the given alignment documents. The query type is
 * derived from the first sequence of the first alignment, with true passed as the second argument
 * to queryTypeFor. extractSelection recomputes that type to choose between nucleotide and amino
 * acid sequence types. It then builds an alignment-level total selection over all the documents.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchUtilities;

import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class ProfileOptionValue extends InputMethodOptionValue {
    private final List<AnnotatedPluginDocument> documents;

    public ProfileOptionValue(String name, List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // The name argument becomes the display label; the option name is always "profileSearch".
        super("profileSearch", name, "", true, queryTypeFor(documents));
        this.documents = documents;
    }

    private static DatabaseService.SequenceSearchQueryType queryTypeFor(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // The first document must hold a SequenceAlignmentDocument with at least one sequence, or
        // the cast or lookup fails.
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents.get(0).getDocument();
        return SequenceSearchUtilities.queryTypeFor(alignment.getSequence(0), true);
    }

    @Override
    public SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException {

        // The query type is recomputed on each call rather than read from getQueryType; any
        // alphabet other than NUCLEOTIDE maps to AMINO_ACID.
        SequenceType type = queryTypeFor(documents).getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        SequenceSelection selection = SequenceSelection.getTotalSelection(documents, type, SequenceSelection.SequenceDocumentType.Alignment);
        return new SequenceSelectionWithDocuments(documents, selection, extractionStrategy);
    }

    @Override
    public boolean usesDocumentSelection() {
        return false;
    }


}
