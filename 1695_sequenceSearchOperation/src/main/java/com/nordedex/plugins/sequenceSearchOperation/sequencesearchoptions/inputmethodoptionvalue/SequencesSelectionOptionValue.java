/*
 * Search input built from the region a user selected across one or more sequences, searched as
 * given. Most of the class builds the label. hasNonEmptyInterval decides both the enabled flag and
 * whether a suffix is shown. describeBatch names one sequence or counts a batch, and helper checks
 * add a region count or a residue range when the selection is partial. The query type comes from
 * the first selected interval's sequence, and more than one interval marks the option pro-only.
 * extractSelection wraps the stored documents and selection with the caller's strategy.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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

    public SequencesSelectionOptionValue(List<AnnotatedPluginDocument> documents, String value, SequenceSelection selection) throws DocumentOperationException {
        // The caller supplies the option name; the option is enabled only when some interval spans
        // more than zero residues.
        super(value,
                buildLabel(documents, selection),
                "",
                hasNonEmptyInterval(selection),
                queryTypeFor(documents, selection));

        this.documents = documents;
        this.selection = selection;

        setProOnly(selection.getIntervals().size() > 1);
    }

    /**
     * Checks each interval of the selection to see if any of them has a length greater than zero.
     *
     * @return if the selection contains a interval of length greater than zero
     */
    private static boolean hasNonEmptyInterval(SequenceSelection selection) {
        // Both counts are checked before looping; an interval with min 10 and max 10 gives 0 and
        // does not count.
        if(selection.getSelectedSequenceCount() > 0 &&
                selection.getIntervals().size() > 0) {
            for(SequenceSelection.SelectionInterval interval : selection.getIntervals()){
                if (interval.getMaxResidue() - interval.getMinResidue() > 0){
                    return true;
                }
            }
        }
        return false;
    }

    private static String buildLabel(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection) throws DocumentOperationException {
        String intervalSuffix = selectionSuffix(selectedDocuments, selection);
        // No non-empty interval: a plain-text label without HTML.
        if(intervalSuffix.isEmpty()){
            return "Selected region";
        } else {

            //Escape just in case there is any HTML in the sequence name
            intervalSuffix = intervalSuffix.replace("<", "&lt;").replace(">", "&gt;");
            return "<html><b>Selected region" + intervalSuffix + "</b></html>";
        }
    }

    private static String selectionSuffix(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection) throws DocumentOperationException {
        if(!hasNonEmptyInterval(selection)) {
            return "";
        } else {
            // One interval gives ": <name>"; several give "s: ...", which turns "Selected region"
            // into "Selected regions".
            return selection.getIntervals().size() == 1 ? ": " + describeBatch(selectedDocuments, selection) : "s: " + describeBatch(selectedDocuments, selection);
        }
    }

    @Override
    public SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException {
        return new SequenceSelectionWithDocuments(documents, selection, extractionStrategy);
    }

    @Override
    public boolean usesDocumentSelection() {
        return false;
    }

    private static boolean hasPartialSequences(SequenceSelection selection) {
        // True when the interval count differs from the sequence count, e.g. two intervals on one
        // sequence give 1 versus 2.
        return selection.getSelectedSequenceCount() != selection.getIntervals().size();
    }

    private static String describeBatch(List<AnnotatedPluginDocument> documents, SequenceSelection selection) throws DocumentOperationException {
        String description = null;
        int intervalCount= selection.getIntervals().size();
        if (intervalCount== 0) return description;
        // The first interval both names a single sequence and supplies the region for the
        // uniform-range suffix.
        SequenceSelection.SelectionInterval s = selection.getIntervals().get(0);
        if (intervalCount== 1) {
            description = s.getSequenceIndex().getSequence(documents).getName();
        } else {
            description = "Batch search of ";
            // More intervals than sequences: one sequence is named, several are counted, e.g. "3
            // sequences".
            if(hasPartialSequences(selection)){
                if(!coversWholeSequences(documents, selection)) {
                    description += regionCountPrefix(selection);
                }
                if (selection.getSelectedSequenceCount() > 1) {
                    description += String.format("%,d sequences", selection.getSelectedSequenceCount());
                } else {
                    description += selection.getIntervals().get(0).getSequenceIndex().getSequence(documents).getName();
                }
            } else {
                // One interval per sequence: the interval count is used, with the region-count
                // prefix only when some interval is partial.
                if (!coversWholeSequences(documents, selection)) {
                    description += regionCountPrefix(selection);
                }
                description += String.format("%,d sequences", intervalCount);
            }
        }
        // A range is appended only when every interval has the same from and to residues, and
        // regionSuffix drops it again when the intervals cover whole sequences.
        if(hasUniformRegions(selection)) {
            description += regionSuffix(documents, selection, s.getResidueInterval());
        }
        return description;
    }

    private static String regionCountPrefix(SequenceSelection selection) {
        int distinct = countDistinctRegions(selection);
        // Distinct residue intervals are counted through a HashSet using Interval equality; only
        // more than one adds a prefix such as "2 regions in ".
        return distinct > 1 ? distinct + " regions in " : "";
    }

    private static int countDistinctRegions(SequenceSelection selection) {
        Set<Interval> regions = new HashSet<Interval>();
        for (SequenceSelection.SelectionInterval si : selection.getIntervals()) {
            regions.add(si.getResidueInterval());
        }
        return regions.size();
    }

    private static boolean hasUniformRegions(SequenceSelection selection) {
        Interval region = null;
        for (SequenceSelection.SelectionInterval si : selection.getIntervals()) {
            if (region == null) {
                region = si.getResidueInterval();
            } else {
                // Each interval is compared with the first one's min and exclusive max; a single
                // interval counts as uniform.
                if (si.getFromResidue() != region.getMin() || si.getToResidue() != region.getMaxExclusive()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String regionSuffix(List<AnnotatedPluginDocument> documents, SequenceSelection selection, Interval region) throws DocumentOperationException {
        // Whole-sequence selections get no range, since the region is the full sequence.
        if (coversWholeSequences(documents, selection)) return "";
        if (region == null) return "";
        return SequenceSearchUtilities.describeRange(region, queryTypeFor(documents, selection));
    }

    private static boolean coversWholeSequences(List<AnnotatedPluginDocument> documents, SequenceSelection selection) throws DocumentOperationException {
        for (SequenceSelection.SelectionInterval si : selection.getIntervals()) {
            // An interval is partial if it starts after residue 0 or ends before the sequence
            // length; e.g. from 0 to 80 on a 100-residue sequence returns false.
            if (si.getFromResidue() != 0 || si.getToResidue() < si.getSequenceIndex().getSequence(documents).getSequenceLength()) {
                return false;
            }
        }
        return true;
    }

    public static DatabaseService.SequenceSearchQueryType queryTypeFor(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection) throws DocumentOperationException {
        // With no sequences selected, the query type is null; otherwise the first interval's
        // sequence decides it, with false as the second argument.
        if(selection.getSelectedSequenceCount() == 0) {
            return null;
        }
        SequenceDocument doc = selection.getIntervals().get(0).getSequenceIndex().getSequence(selectedDocuments);
        return SequenceSearchUtilities.queryTypeFor(doc, false);
    }

}
