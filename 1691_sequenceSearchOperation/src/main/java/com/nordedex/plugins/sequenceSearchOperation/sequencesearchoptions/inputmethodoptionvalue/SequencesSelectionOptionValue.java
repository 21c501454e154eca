/*
 * Offers the current region selection, across one or more sequences, as a query input. The
 * constructor derives everything from the selection: a label describing the regions, the boolean
 * from hasNonEmptyRange passed to the base class, the query type of the first selected sequence,
 * and a setProOnly flag when there are several intervals. The label is built by the chain
 * buildLabel, then buildSuffix, then describeSelection, which uses coversWholeSequences,
 * regionsPrefix and residueSuffix to choose between sequence names, counts and residue ranges.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceSearchOperation.SearchQueryUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SequencesSelectionOptionValue extends InputMethodOptionValue {

    private List<AnnotatedPluginDocument> documents;
    private final SequenceSelection selection;

    public SequencesSelectionOptionValue(List<AnnotatedPluginDocument> selectedDocuments, String name, SequenceSelection selection)
            throws DocumentOperationException {
        super(name, buildLabel(selectedDocuments, selection), "", hasNonEmptyRange(selection), getQueryType(selectedDocuments, selection));
        this.documents = selectedDocuments;
        this.selection = selection;
        setProOnly(selection.getIntervals().size() > 1);
    }

    /**
     * True only when some sequence is selected and at least one interval has its max residue
     * strictly above its min; an interval from 5 to 5 does not count.
     */
    private static boolean hasNonEmptyRange(SequenceSelection selection) {
        if (selection.getSelectedSequenceCount() > 0 && selection.getIntervals().size() > 0) {
            for (SequenceSelection.SelectionInterval interval : selection.getIntervals()) {
                if (interval.getMaxResidue() - interval.getMinResidue() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String buildLabel(List<AnnotatedPluginDocument> list, SequenceSelection selection) throws DocumentOperationException {
        String s = buildSuffix(list, selection);
        if (s.isEmpty()) {
            return "Selected region";
        } else {
            // Angle brackets in sequence names are escaped so they are not read as HTML tags
            // inside the bold label.
            return "<html><b>Selected region" + s.replace("<", "&lt;").replace(">", "&gt;") + "</b></html>";
        }
    }

    private static String buildSuffix(List<AnnotatedPluginDocument> list, SequenceSelection selection) throws DocumentOperationException {
        if (!hasNonEmptyRange(selection)) {
            return "";
        }
        // One interval gives "Selected region: ..." and several give "Selected regions: ...",
        // since the plural s is part of the suffix.
        return selection.getIntervals().size() == 1 ?
                ": " + describeSelection(list, selection) :
                "s: " + describeSelection(list, selection);
    }

    @Override
    public SequenceSelectionWithDocuments extract(SequenceSelectionWithDocuments.ExtractionStrategy strategy) throws DocumentOperationException {
        return new SequenceSelectionWithDocuments(documents, selection, strategy);
    }

    @Override
    public boolean isManualEntry() {
        return false;
    }

    /**
     * True when intervals and selected sequences differ in number, e.g. one sequence with three
     * intervals gives 1 against 3.
     */
    private static boolean hasPartialSelection(SequenceSelection selection) {
        return selection.getSelectedSequenceCount() != selection.getIntervals().size();
    }

    /**
     * Returns null when there are no intervals; within this class it is only reached after
     * hasNonEmptyRange, so intervals exist. For three sequences each selected in full it yields
     * "Batch search of 3 sequences".
     */
    private static String describeSelection(List<AnnotatedPluginDocument> list, SequenceSelection selection)
            throws DocumentOperationException {
        int size = selection.getIntervals().size();
        if (size == 0) {
            return null;
        }
        String name;
        SequenceSelection.SelectionInterval interval = selection.getIntervals().get(0);
        if (size == 1) {
            name = interval.getSequenceIndex().getSequence(list).getName();
        } else {
            String s = "Batch search of ";
            // Here intervals outnumber sequences, so the selected sequence count is shown, or with
            // a single sequence its name, e.g. two distinct partial regions on one sequence give
            // "Batch search of 2 regions in " plus that sequence's name.
            if (hasPartialSelection(selection)) {
                if (!coversWholeSequences(list, selection)) {
                    s += regionsPrefix(selection);
                }
                if (selection.getSelectedSequenceCount() > 1) {
                    name = s + String.format("%,d sequences", selection.getSelectedSequenceCount());
                } else {
                    name = s + selection.getIntervals().get(0).getSequenceIndex().getSequence(list).getName();
                }
            } else {
                if (!coversWholeSequences(list, selection)) {
                    s += regionsPrefix(selection);
                }
                // One interval per sequence here, so the interval count is also the sequence
                // count.
                name = s + String.format("%,d sequences", size);
            }
        }
        // A residue range is appended only when every interval has the first interval's start and
        // end; residueSuffix still drops it when all intervals span whole sequences.
        if (hasUniformResidueInterval(selection)) {
            name += residueSuffix(list, selection, interval.getResidueInterval());
        }
        return name;
    }

    private static String regionsPrefix(SequenceSelection selection) {
        int count = countDistinctRegions(selection);
        // A single distinct region gives an empty prefix, so the label never reads "1 regions in".
        return count > 1 ? count + " regions in " : "";
    }

    /**
     * Distinct ranges are counted through Interval equality in a HashSet, so the same range on
     * several sequences counts once.
     */
    private static int countDistinctRegions(SequenceSelection selection) {
        Set<Interval> set = new HashSet<>();
        for (SequenceSelection.SelectionInterval interval : selection.getIntervals()) {
            set.add(interval.getResidueInterval());
        }
        return set.size();
    }

    /**
     * The first interval becomes the reference and any later one with a different start or end
     * gives false; an empty or single-interval selection gives true.
     */
    private static boolean hasUniformResidueInterval(SequenceSelection selection) {
        Interval interval = null;
        for (SequenceSelection.SelectionInterval selectionInterval : selection.getIntervals()) {
            if(interval == null) {
                interval = selectionInterval.getResidueInterval();
            } else if (selectionInterval.getFromResidue() != interval.getMin() || selectionInterval.getToResidue() !=
                    interval.getMaxExclusive()) {
                return false;
            }
        }
        return true;
    }

    private static String residueSuffix(List<AnnotatedPluginDocument> list, SequenceSelection selection, Interval interval)
            throws DocumentOperationException {
        return coversWholeSequences(list, selection) || interval == null ? "" :
                SearchQueryUtils.describeRange(interval, getQueryType(list, selection));
    }

    private static boolean coversWholeSequences(List<AnnotatedPluginDocument> list, SequenceSelection selection) throws DocumentOperationException {
        for (SequenceSelection.SelectionInterval interval : selection.getIntervals()) {
            // An interval counts as whole only when it starts at residue 0 and ends at or beyond
            // its sequence length; one shorter interval makes the result false.
            if(interval.getFromResidue() != 0 || interval.getToResidue() < interval.getSequenceIndex().getSequence(list).getSequenceLength()) {
                return false;
            }
        }
        return true;
    }

    public static DatabaseService.SequenceSearchQueryType getQueryType(List<AnnotatedPluginDocument> list, SequenceSelection selection)
            throws DocumentOperationException {
        // Null when nothing is selected; otherwise only the first interval's sequence sets the
        // type, even if later sequences differ.
        if (selection.getSelectedSequenceCount() == 0) {
            return null;
        }
        return SearchQueryUtils.queryTypeForSequence(selection.getIntervals().get(0).getSequenceIndex().getSequence(list), false);
    }
}
