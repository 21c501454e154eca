/*
 * Turns a user's residue selection over the given documents into a sequence-search query. The
 * constructor derives the label, the enabled flag and the query type from the selection, and
 * extractSelection hands the documents and selection on unchanged. The label comes from
 * describeSelection, which calls describeIntervals. That method combines interval, sequence and
 * distinct-region counts with whether the intervals cover whole sequences and share one residue
 * range.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SequencesSelectionOptionValue extends InputMethodOptionValue {
    private List<AnnotatedPluginDocument> documents;
    private final SequenceSelection selection;

    public SequencesSelectionOptionValue(List<AnnotatedPluginDocument> documents, String optionName, SequenceSelection selection) throws DocumentOperationException {
        // Enabled only when hasNonEmptyRange finds a usable interval; the query type is null when
        // no sequence is selected.
        super(optionName, getLabel(documents, selection), "", hasNonEmptyRange(selection), getQueryType(documents, selection));
        this.documents = documents;
        this.selection = selection;
        // Pro-only when the selection has two or more intervals.
        this.setProOnly(selection.getIntervals().size() > 1);
    }

    /**
     * An interval counts only if its max residue exceeds its min: min 5 and max 5 give 0 and are
     * skipped, while min 5 and max 9 give 4 and return true.
     */
    private static boolean hasNonEmptyRange(SequenceSelection selection) {
        if(selection.getSelectedSequenceCount() == 0 ||  selection.getIntervals().size() == 0) {
            return false;
        }
        for (SequenceSelection.SelectionInterval interval : selection.getIntervals()) {
            if(interval.getMaxResidue() - interval.getMinResidue() > 0) {
                return true;
            }
        }
        return false;
    }

    private static String getLabel(List<AnnotatedPluginDocument> allDocuments, SequenceSelection selection) throws DocumentOperationException {
        String regions = describeSelection(allDocuments, selection);
        if(regions.isEmpty()) {
            return "Selected region";
        }
        // Angle brackets in sequence names are escaped so they show literally inside the HTML
        // label; for example, "Selected region: A<B" becomes "Selected region: A&lt;B" in bold.
        return "<html><b>Selected region" + regions.replace("<", "&lt;").replace(">", "&gt;") + "</b></html>";
    }

    private static String describeSelection(List<AnnotatedPluginDocument> allDocuments, SequenceSelection selection) throws DocumentOperationException {
        if(!hasNonEmptyRange(selection)) {
            return "";
        }
        // One interval gives "Selected region: ...", and more give "Selected regions: ...";
        // hasNonEmptyRange above guarantees at least one interval, so describeIntervals does not
        // return null here.
        return selection.getIntervals().size() == 1 ?
                (": " + describeIntervals(allDocuments, selection))
                : "s: " + describeIntervals(allDocuments, selection);
    }

    @Override
    public SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException {
        return new SequenceSelectionWithDocuments(documents, selection, extractionStrategy);
    }

    @Override
    public boolean isDocumentBased() {
        return false;
    }

    private static boolean hasMultipleRegions(SequenceSelection selection) {
        // True when the interval and sequence counts differ: three intervals on one sequence give
        // 3 vs 1 and true, while one interval on each of three sequences gives false.
        return selection.getSelectedSequenceCount() != selection.getIntervals().size();
    }

    private static String describeIntervals(List<AnnotatedPluginDocument> allDocuments, SequenceSelection selection) throws DocumentOperationException {
        final int numRegions = selection.getIntervals().size();
        if (numRegions == 0) {
            return null;
        }
        String description;
        SequenceSelection.SelectionInterval firstInterval = selection.getIntervals().get(0);
        // Four partial intervals with three distinct ranges on two sequences give "Batch search of
        // 3 regions in 2 sequences"; five whole-sequence intervals, one per sequence, give "Batch
        // search of 5 sequences".
        if (numRegions == 1) {
            description = firstInterval.getSequenceIndex().getSequence(allDocuments).getName();
        } else {
            description = "Batch search of ";
            if (hasMultipleRegions(selection)) {
                if (!isWholeSequences(allDocuments, selection)) {
                    description += describeRegionCount(selection);
                }
                if (selection.getSelectedSequenceCount() > 1) {
                    description += String.format("%,d sequences", selection.getSelectedSequenceCount());
                } else {
                    description += selection.getIntervals().get(0).getSequenceIndex().getSequence(allDocuments).getName();
                }
            } else {
                if (!isWholeSequences(allDocuments, selection)) {
                    description += describeRegionCount(selection);
                }
                description += String.format("%,d sequences", numRegions);
            }
        }
        // A single interval always passes this check, so its residue range is appended unless it
        // covers the whole sequence.
        if (isSameRangeInAll(selection)) {
            description += describeResidueRange(allDocuments, selection, firstInterval.getResidueInterval());
        }
        return description;
    }

    private static String describeRegionCount(SequenceSelection selection) {
        int regionCount = countDistinctRegions(selection);
        // Returns an empty string when every interval shares one range, such as the same window on
        // several sequences.
        return regionCount > 1 ? (regionCount + " regions in ") : "";
    }

    private static int countDistinctRegions(SequenceSelection selection) {
        // Intervals are deduplicated by Interval equality in a HashSet.
        Set<Interval> distinctRegions = new HashSet<>();
        for (SequenceSelection.SelectionInterval interval : selection.getIntervals()) {
            distinctRegions.add(interval.getResidueInterval());
        }
        return distinctRegions.size();
    }

    private static boolean isSameRangeInAll(SequenceSelection selection) {
        Interval expectedInterval = null;
        for (SequenceSelection.SelectionInterval interval : selection.getIntervals()) {
            if (expectedInterval == null) {
                expectedInterval = interval.getResidueInterval();
            } else {
                // Each interval's from and to residues are compared with the first interval's min
                // and exclusive max; an empty selection counts as the same range.
                if (interval.getFromResidue() != expectedInterval.getMin() || interval.getToResidue() != expectedInterval.getMaxExclusive()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String describeResidueRange(List<AnnotatedPluginDocument> allDocuments, SequenceSelection selection, Interval intervalExclusive) throws DocumentOperationException {
        // Gives an empty string for whole-sequence selections or a null interval; otherwise the
        // range text is formatted for the selection's query type.
        return isWholeSequences(allDocuments, selection) || intervalExclusive == null ? "" : SequenceSearchUtilities.describeInterval(intervalExclusive, getQueryType(allDocuments, selection));
    }

    private static boolean isWholeSequences(List<AnnotatedPluginDocument> allDocuments, SequenceSelection selection) throws DocumentOperationException {
        for (SequenceSelection.SelectionInterval interval : selection.getIntervals()) {
            // An interval is partial if it starts after residue 0 or ends before its sequence's
            // length; an empty selection counts as whole sequences.
            if (interval.getFromResidue() != 0 || interval.getToResidue() < interval.getSequenceIndex().getSequence(allDocuments).getSequenceLength()) {
                return false;
            }
        }
        return true;
    }

    public static DatabaseService.SequenceSearchQueryType getQueryType(List<AnnotatedPluginDocument> allDocuments, SequenceSelection selection) throws DocumentOperationException {
        // No selected sequence gives a null query type; otherwise the sequence of the first
        // interval alone decides it.
        if (selection.getSelectedSequenceCount() == 0) {
             return null;
         }
        return SequenceSearchUtilities.queryTypeFor(selection.getIntervals().get(0).getSequenceIndex().getSequence(allDocuments), false);
    }
}
