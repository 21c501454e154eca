package com.nordedex.plugins.sequenceviewer.extraction.selectedregions;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores a definition of a selection of regions of the given sequence view.  A given region is considered part of the selection if ANY portion of the region
 * is selected.
 */
public class SelectedRegions {
    /**
     * Groups in the order they were built; the index list and the residue count below are derived
     * from these.
     */
    private final List<RegionGroup> selections;
    final boolean includesEmptyRegions;
    private final List<Integer> sequenceIndexes;
    /**
     * Filled on the first call to getSingleSelection and returned unchanged afterwards.
     */
    private RegionBounds singleSelection = null;

    /**
     * @param selections list of regions to record
     * @param includesEmptyRegions whether or not any empty regions were included in this selection
     */
    SelectedRegions(List<RegionGroup> selections, boolean includesEmptyRegions) {
        this.selections = selections;
        this.includesEmptyRegions = includesEmptyRegions;
        // Computed once here, so it reflects the groups as they were at construction.
        sequenceIndexes = computeSequenceIndexes();
    }

    public List<RegionGroup> getSelections() {
        return selections;
    }

    /**
     * Filled on the first loadDocuments call; later calls return this same map whatever controller
     * they pass.
     */
    private Map<Integer, SequenceDocument> documentCache = null;
    /**
     * Loads the selected sequences of the sequence view and returns a map of their index to their document for easy access.
     * @param controller sequence view controller
     * @return map of index of document in sequence view -> document
     */
    public Map<Integer, SequenceDocument> loadDocuments(SequenceViewerController controller) {
        if (documentCache != null) {
            return documentCache;
        }
        Map<Integer, SequenceDocument> documents = new HashMap<Integer, SequenceDocument>();
        if (controller.isAlignmentMode() && documents.containsKey(-1)) {
            documents.put(-1, controller.getSequence(-1));
        }
        for (Integer seqIndex: sequenceIndexes) {
            documents.put(seqIndex, controller.getSequence(seqIndex));
        }
        documentCache = documents;
        return documents;
    }

    /**
     * Each group counts rows times interval length, e.g. 3 rows over an interval of length 10 give
     * 30. The cast to long keeps the product from overflowing int.
     */
    public long getSelectedResidueCount() {
        long residues = 0;
        for (RegionGroup span: selections) {
            residues += (long) span.getSequenceIndexes().size() * span.getInterval().getLength();
        }
        return residues;
    }

    private List<Integer> computeSequenceIndexes() {
        // LinkedHashSet drops a row that appears in several groups and keeps first-seen order,
        // e.g. groups with rows [2,3] and [3,5] give [2,3,5].
        Set<Integer> allIndexes = new LinkedHashSet<Integer>();
        for (RegionGroup span: selections) {
            // Zero-length groups add no rows, so such a group alone yields an empty index list.
            if (span.getInterval().getLength() > 0) {
                allIndexes.addAll(span.getSequenceIndexes());
            }
        }
        return new ArrayList<Integer>(allIndexes);
    }

    /**
     * @return indexes of all sequences in the sequence view that have at least some part of them selected.
     */
    public List<Integer> getSequenceIndexes() {
        return sequenceIndexes;
    }

    /**
     * Returns the number of sequences in this selection.
     * @return the number of sequences in this selection
     * @see #getSequenceIndexes()
     */
    public int getSequenceCount() {
        return sequenceIndexes.size();
    }

    /**
     * @return whether or not there is one and only one sequence contained in this selection.
     */
    public boolean isSingleSequence() {
        return sequenceIndexes.size() == 1;
    }

    /**
     * @return whether or not there is more than one sequence contained in this selection.
     */
    public boolean hasMultipleSequences() {
        return sequenceIndexes.size() > 1;
    }

    public boolean isEmpty() {
        return selections.isEmpty();
    }

    /**
     * @return whether or not nothing is selected
     * @see #isEmpty()
     */
    public boolean isNothingSelected() {
        // A selection with no groups still counts as something selected when zero-length regions
        // were requested.
        return isEmpty() && !includesEmptyRegions;
    }

    public boolean isSingleRegion() {
        return selections.size() == 1;
    }

    public boolean hasMultipleRegions() {
        return selections.size() > 1;
    }

    /**
     * @return bounds of the regions selected in the single selected sequence
     * @throws IllegalStateException if this method is called when {@link #isSingleSequence()} is not true
     */
    public RegionBounds getSingleSelection() {
        if (singleSelection != null) {
            return singleSelection;
        }
        // The cache check comes first, so once built the single selection is returned without
        // re-checking.
        if(!isSingleSequence()) {
            throw new IllegalStateException("This method should only be called when exactly one sequence is selected");
        }
        List<Interval> intervals = new ArrayList<Interval>();
        for (RegionGroup region : selections) {
            intervals.add(region.getInterval());
        }
        // With exactly one sequence selected, the first group's first row is taken as that
        // sequence.
        singleSelection = new RegionBounds(intervals, selections.get(0).getSequenceIndexes().get(0));
        return singleSelection;
    }

    public String formatRegion(ExtractionUtilities.DocumentLookup lookup) {
        if (selections.size() != 1) {
            throw new IllegalStateException("This method should only be called when exactly one region is selected");
        }
        return ExtractionUtilities.getCommonDocumentName(lookup, selections.get(0));
    }

    private static boolean matchesInterval(Interval desired, int index, SequenceViewerController controller) {
        return ExtractionUtilities.isGapOnlyOutside(desired, controller.sequenceStore.getResidues(index));
    }

    public boolean isWholeSequenceSelected(SequenceViewerController controller) {
        if (selections.size() != 1) {
            return false;
        }
        Interval selection = selections.get(0).getInterval();
        // Whole means one group spanning every row, starting at or before 0 and ending at or after
        // the gap offset.
        return sequenceIndexes.size() == controller.getSequenceCount() && selection.getMin() <= 0 && selection.getMaxExclusive() >= controller.getGapOffset();
    }

    /**
     * Whether or not one or more regions selected includes two or more sequences.
     */
    public boolean hasMultipleIndexesInRegion() {
        for(RegionGroup region : selections) {
            // True as soon as any one group spans two or more rows.
            if(new ArrayList<Integer>(region.getSequenceIndexes()).size() >= 2) {
                return true;
            }
        }
        return false;
    }

    public static class RegionBounds {
        private final List<Interval> intervals;
        private final int sequenceIndex;
        private Boolean cachedMatch = null;

        public RegionBounds(List<Interval> intervals, int sequenceIndex) {
            this.intervals = intervals;
            this.sequenceIndex = sequenceIndex;
        }

        /**
         * Whether or not this selection's region matches its sequence.  The selection matches if:
         *     - The region consists of just one continuous region
         *     - All residues of the sequence outside the region are gaps
         * @param controller sequence view controller
         * @return true if the selection matches, false otherwise
         */
        public boolean matches(SequenceViewerController controller) {
            // Only a single-interval result is cached; multiple intervals return false on every
            // call without caching.
            if (cachedMatch != null) {
                return cachedMatch;
            }
            if (intervals.size() != 1) {
                return false;
            }
            cachedMatch = matchesInterval(intervals.get(0), sequenceIndex, controller);
            return cachedMatch;
        }

        public int getSequenceIndex() {
            return sequenceIndex;
        }

        public List<Interval> getIntervals() {
            return intervals;
        }
    }

    public enum WholeSequence {
        None, Some, All
    }
    public WholeSequence getWholeSequenceStatus(SequenceViewerController controller) {
        // No groups is reported as All.
        if (selections.isEmpty()) {
            return WholeSequence.All;
        }
        boolean some = false, none = false;
        for (RegionGroup selectedRegion: selections) {
            for (int index: selectedRegion.getSequenceIndexes()) {
                boolean matches = matchesInterval(selectedRegion.getInterval(), index, controller);
                some |= matches;
                none |= !matches;
                // Stops at the first row whose result differs from an earlier one, since the
                // answer is already Some.
                if (some && none) return WholeSequence.Some;
            }
        }
        // Reaching here means every row gave the same result: all matched (All) or none did
        // (None).
        return some ? WholeSequence.All : WholeSequence.None;
    }

    public SelectedRegionIterator regionIterator() {
        return new SelectedRegionIterator(this);
    }

    /**
     * Yields one SelectedRegion per row of each group, in group order then row order, each
     * covering rows [row, row+1) and the group's residue interval.
     */
    public static class SelectedRegionIterator implements Iterator<SelectedRegion> {
        Iterator<RegionGroup> spanIterator;
        RegionGroup currentSpan = null;
        Iterator<Integer> indexIterator = Collections.<Integer>emptyList().iterator();

        SelectedRegionIterator(SelectedRegions selectedRegions) {
            spanIterator = selectedRegions.selections.iterator();
        }

        public boolean hasNext() {
            if (indexIterator.hasNext()) {
                return true;
            }
            // Groups with no rows are skipped, so hasNext stays false only when every remaining
            // group is empty.
            while (spanIterator.hasNext()) {
                currentSpan = spanIterator.next();
                indexIterator = currentSpan.getSequenceIndexes().iterator();
                if (indexIterator.hasNext()) {
                    return true;
                }
            }
            return false;
        }

        public SelectedRegion next() {
            // Relies on hasNext having moved to the next group. Calling next without hasNext
            // throws NoSuchElementException from the index iterator.
            Integer rowIndex = indexIterator.next();
            return new SelectedRegion(new Interval(rowIndex, rowIndex+1), currentSpan.getInterval());
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Stores a group of selected regions.  This is because a single interval (region) can be selected across multiple rows/sequence indexes
     * in the sequence view, hence we need to store a list of those sequence indexes that are part of this region.
     */
    public static class RegionGroup {
        private final Interval interval;
        private final List<Integer> sequenceIndexes;

        RegionGroup(Interval interval, List<Integer> sequenceIndexes) {
            this.interval = interval;
            // Read-only view, so callers of getSequenceIndexes cannot change the rows.
            this.sequenceIndexes = Collections.unmodifiableList(sequenceIndexes);
        }

        public Interval getInterval() {
            return interval;
        }

        public List<Integer> getSequenceIndexes() {
            return sequenceIndexes;
        }

        /**
         * True when every row has only gaps outside the interval; a group with no rows is true.
         */
        public boolean isFullySelected(SequenceViewerController controller) {
            for (int index: sequenceIndexes) {
                if (!ExtractionUtilities.isGapOnlyOutside(interval, controller.sequenceStore.getResidues(index))) {
                    return false;
                }
            }
            return true;
        }
    }
}
