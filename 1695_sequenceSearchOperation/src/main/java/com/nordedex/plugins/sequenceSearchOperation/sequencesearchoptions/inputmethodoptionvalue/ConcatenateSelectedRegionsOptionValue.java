/*
 * Search input that joins several selected regions of one sequence into a single query. The
 * constructor converts the selection intervals to Interval objects and extracts and joins those
 * residues through SequenceSearchUtilities. It then wraps the result in one extraction document
 * built from the original; both results are kept for the life of the object. extractSelection
 * builds a selection of the whole of that one stored document each time it is called, so the
 * joining work happens only once, at construction.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchUtilities;

import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class ConcatenateSelectedRegionsOptionValue extends InputMethodOptionValue {

    /**
     * Joined residues; whether this is an AminoAcidSequenceDocument later picks the SequenceType
     * used in extractSelection.
     */
    private final SequenceDocument concatenated;
    private final List<AnnotatedPluginDocument> concatenatedDocuments;

    public ConcatenateSelectedRegionsOptionValue(SequenceDocument original, List<SequenceSelection.SelectionInterval> intervals) {
        // The query type follows the original: protein for an AminoAcidSequenceDocument,
        // nucleotide for any other sequence document.
        super("concatenatedSelection", buildLabel(original), "", true, original instanceof AminoAcidSequenceDocument ? DatabaseService.SequenceSearchQueryType.PROTEIN : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE);
        // The same array drives both the extraction and the extraction document, so both describe
        // the same regions in the same order.
        Interval[] sortedIntervalArray = toIntervals(intervals);
        concatenated = SequenceSearchUtilities.extractSequenceIntervals(original, sortedIntervalArray);
        concatenatedDocuments = Collections.singletonList(SequenceSearchUtilities.createExtractionDocument(original, concatenated, sortedIntervalArray));
    }

    /**
     * Copies each SelectionInterval's from and to residues into a new Interval at the same index,
     * keeping the list's order; an empty list gives an empty array.
     */
    private static Interval[] toIntervals(List<SequenceSelection.SelectionInterval> selectionIntervals) {
        Interval[] intervalsToSort = new Interval[selectionIntervals.size()];
        for (int i = 0 ; i < selectionIntervals.size(); i++){
            SequenceSelection.SelectionInterval selectionInterval = selectionIntervals.get(i);
            intervalsToSort[i] = new Interval(selectionInterval.getFromResidue(), selectionInterval.getToResidue());
        }
        return intervalsToSort;
    }

    private static String buildLabel(SequenceDocument selectedSequence){
        return "Selected regions of " + selectedSequence.getName() + " (concatenated)";
    }

    @Override
    public SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException {
        // The type is taken from the stored joined document, not recomputed from the original.
        SequenceType sequenceType = concatenated instanceof AminoAcidSequenceDocument ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
        SequenceSelection sequenceSelection = SequenceSelection.getTotalSelection(concatenatedDocuments, sequenceType, SequenceSelection.SequenceDocumentType.Sequence);
        return new SequenceSelectionWithDocuments(concatenatedDocuments, sequenceSelection, extractionStrategy);
    }

    @Override
    public boolean usesDocumentSelection() {
        return true;
    }
}
