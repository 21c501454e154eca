/*
 * Holds the current selection of a sequence viewer as a list of rectangular regions, each pairing
 * an interval of sequence rows with an interval of residue columns, plus an optionally selected
 * annotation given by sequence and number. Every bulk change goes through addSelectedRegions,
 * which records how many regions the latest addition brought in, clears the cached fake
 * annotations and rebuilds the per-sequence residue index. Queries use that index when it exists
 * and otherwise scan the region list. Insertion and deletion helpers split and shift regions so
 * the selection follows edited columns, and the state is written to XML by toXML and read back
 * only through the Element constructor.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public final class SequenceViewerSelectionState implements XMLSerializable {
    @Override
    public String toString() {
        // Produces, for example, "[r1, r2]3:0 #=2" for two regions, annotation 0 on sequence 3,
        // and two regions in the latest addition.
        return '['  + StringUtilities.join(", ", selectedRegions) + ']' + selectedAnnotationSequence + ':' + selectedAnnotationNumber +
                " #=" + numberOfRegionsAddedInMostRecentAdditionToSelection;
    }

    /**
     * Ordered regions. The most recent addition is always the tail of this list, which
     * getMostRecentlySelectedRegions and replaceMostRecentRegions rely on.
     */
    private List<SelectedRegion> selectedRegions = new ArrayList<SelectedRegion>();
    /**
     * Per-sequence index of residue intervals. It is built only when there are at least 10 regions
     * and is null otherwise, so every reader must fall back to scanning selectedRegions when it is
     * null.
     */
    private Map<Integer, List<Interval>> residueIntervalsBySequence = null;
    /**
     * Count of regions appended by the last addSelectedRegions call, so the tail of that length is
     * the latest addition.
     */
    private int numberOfRegionsAddedInMostRecentAdditionToSelection = 0;
    /**
     * -1 means no annotation is selected. setSelectedAnnotationNumber and ensureValid reset it
     * together with the number.
     */
    private int selectedAnnotationSequence = -1;
    private int selectedAnnotationNumber = -1;


    public SequenceViewerSelectionState() {
    }

    /**
     * Copies the region list into a new ArrayList and rebuilds the index from it, so later list
     * changes on either state do not affect the other. The fake annotation cache starts empty.
     */
    public SequenceViewerSelectionState(SequenceViewerSelectionState state) {
        selectedRegions = new ArrayList<SelectedRegion>(state.selectedRegions);
        selectedAnnotationSequence = state.selectedAnnotationSequence;
        selectedAnnotationNumber = state.selectedAnnotationNumber;
        numberOfRegionsAddedInMostRecentAdditionToSelection = state.numberOfRegionsAddedInMostRecentAdditionToSelection;
        popuplateResidueIntervalsBySequence();
    }

    /**
     * Goes through addSelectedRegions, so the recent-addition count equals the list size and the
     * index is built when there are 10 or more regions.
     */
    public SequenceViewerSelectionState(List<SelectedRegion> selectedRegions) {
        addSelectedRegions(selectedRegions);
    }

    public SequenceViewerSelectionState(List<SelectedRegion> selectedRegions, int selectedAnnotationSequence, int selectedAnnotationNumber) {
        addSelectedRegions(selectedRegions);
        this.selectedAnnotationSequence = selectedAnnotationSequence;
        this.selectedAnnotationNumber = selectedAnnotationNumber;
    }

    public SequenceViewerSelectionState(SelectedRegion... selectedRegions) {
        addSelectedRegions(Arrays.asList(selectedRegions));
    }

    /**
     * For a reversed pair both ends drop by one, e.g. (5, 2) gives Interval(4, 1), while (2, 5) is
     * passed through unchanged.
     */
    public static Interval createResidueInterval(int start, int end) {
        if (start > end) {
            start--;
            end--;
        }
        return new Interval(start, end);
    }

    /**
     * Widens the far end by one in the direction of travel: (2, 5) gives Interval(2, 6) and (5, 2)
     * gives Interval(5, 1).
     */
    public static Interval createSequenceInterval(int min, int max) {
        if (min > max) {
            return new Interval(min, max - 1);
        }
        return new Interval(min, max + 1);
    }

    /**
     * Compares both annotation fields, the region lists in order, and the recent-addition count.
     * The index and fake cache are derived data and are left out.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof SequenceViewerSelectionState) {
            SequenceViewerSelectionState that = (SequenceViewerSelectionState)o;
            if(this.selectedAnnotationSequence != that.selectedAnnotationSequence) {
                return false;
            }else if(this.selectedAnnotationNumber != that.selectedAnnotationNumber) {
                return false;
            }else if(!this.selectedRegions.equals(that.selectedRegions)) {
                return false;
            }else if(this.numberOfRegionsAddedInMostRecentAdditionToSelection != that.numberOfRegionsAddedInMostRecentAdditionToSelection) {
                return false;
            }else {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Leaves out the recent-addition count. States equal under equals still hash alike,
        // because every field used here is also compared there.
        return selectedRegions.hashCode()+selectedAnnotationSequence+selectedAnnotationNumber;
    }

    /**
     * Returns a copy, so callers may change the result without affecting this state.
     */
    public List<SelectedRegion> getSelectedRegions() {
        return new ArrayList<SelectedRegion>(selectedRegions);
    }

    /**
     * With a single region it returns that region's sequence interval length directly. With
     * several regions it collects sequence numbers in a set, so rows shared by overlapping regions
     * are counted once.
     */
    public int getSelectedSequenceCount() {
        if (selectedRegions.size() == 0) {
            return 0;
        } else if (selectedRegions.size() == 1) {
            return selectedRegions.get(0).getSelectedSequences().getLength();
        } else {
            Set<Integer> allSelectedSequences = new HashSet<Integer>();
            for (SelectedRegion region : selectedRegions) {
                for (Integer selectedSequence : region.getSelectedSequences()) {
                    allSelectedSequences.add(selectedSequence);
                }
            }
            return allSelectedSequences.size();
        }
    }

    public SelectedRegion getFirstNonEmptySelectedRegion() {
        for(SelectedRegion region : selectedRegions) {
            if(region.isSomethingSelected()) {
                return region;
            }
        }
        return null;
    }

    /**
     * Keeps list order and drops regions for which isSomethingSelected is false. The result is a
     * new list.
     */
    public List<SelectedRegion> getNonEmptySelectedRegions() {
        List<SelectedRegion> nonEmptySelectedRegions = new ArrayList<SelectedRegion>();
        for(SelectedRegion region : selectedRegions) {
            if(region.isSomethingSelected()) {
                nonEmptySelectedRegions.add(region);
            }
        }
        return nonEmptySelectedRegions;
    }

    /**
     * Exposes the live list. Changes made through it do not rebuild residueIntervalsBySequence or
     * clear the fake annotation cache, and they also affect the recent-addition tail.
     */
    public List<SelectedRegion> getSelectedRegionsReference() {
        return selectedRegions;
    }

    /**
     * Returns false both for an empty list and for a list whose regions all report nothing
     * selected.
     */
    public boolean isSomethingSelected() {
        for(SelectedRegion region : selectedRegions) {
            if(region.isSomethingSelected()) {
                return true;
            }
        }
        return false;
    }
    public List<Interval> getSelectedResidues() {
        return getResidueIntervals(selectedRegions);
    }

    /**
     * With the index present it returns the index's own list for that sequence, or an empty list.
     * Without the index it builds a new list with one residue interval per region covering the
     * sequence, duplicates included.
     */
    public List<Interval> getSelectedResiduesForSequence(int sequenceNumber) {
        if(residueIntervalsBySequence != null) {
            List<Interval> residues = residueIntervalsBySequence.get(sequenceNumber);
            if(residues != null) {
                return residues;
            }
            return Collections.emptyList();
        }
        List<Interval> result = null;
        for (int i = 0; i < selectedRegions.size(); i++) {
            SelectedRegion region = selectedRegions.get(i);
            if (region.getSelectedSequences().contains(sequenceNumber)) {
                if (result == null) {
                    result = new ArrayList<Interval>();
                }
                result.add(region.getSelectedResidues());

            }
        }

        return result != null ? result : Collections.<Interval>emptyList();
    }

    /**
     * The LinkedHashSet drops equal intervals but keeps first-seen order. For example, residues
     * [0,5), [0,5), [8,9) give two intervals.
     */
    public static List<Interval> getResidueIntervals(List<SelectedRegion> selectedRegions) {
        Set<Interval> intervals = new LinkedHashSet<Interval>();
        for (SelectedRegion selectedCellsInterval : selectedRegions) {
            intervals.add(selectedCellsInterval.getSelectedResidues());
        }
        return new ArrayList<Interval>(intervals);
    }

    /**
     * Same dedup-in-order approach as getResidueIntervals, applied to the sequence intervals.
     */
    public static List<Interval> getSequenceIntervals(List<SelectedRegion> selectedRegions) {
        Set<Interval> intervals = new LinkedHashSet<Interval>();
        for (SelectedRegion selectedCellsInterval : selectedRegions) {
            intervals.add(selectedCellsInterval.getSelectedSequences());
        }
        return new ArrayList<Interval>(intervals);
    }


    /**
     * Clearing before adding makes the recent-addition count equal the full new size, so the whole
     * list counts as the latest addition.
     */
    public void setSelectedRegions(List<SelectedRegion> selectedRegions) {
        this.selectedRegions.clear();
        addSelectedRegions(selectedRegions);
    }

    /**
     * Cartesian product ordered by sequence interval first. Two sequence intervals and three
     * residue intervals give six regions.
     */
    public static List<SelectedRegion> createRegionsForAllCombinationsOf(List<Interval> sequenceIntervals, List<Interval> residueIntervals) {
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        for (Interval sequenceInterval : sequenceIntervals) {
            for (Interval residueInterval : residueIntervals) {
                regions.add(new SelectedRegion(sequenceInterval, residueInterval));
            }
        }
        return regions;
    }

    /**
     * Each bulk change runs through here. The fake annotation cache must be cleared and the index
     * rebuilt after the list changes, or cached lookups would describe the old selection.
     */
    public void addSelectedRegions(List<SelectedRegion> selectedRegions) {
        this.selectedRegions.addAll(selectedRegions);
        this.numberOfRegionsAddedInMostRecentAdditionToSelection = selectedRegions.size();
        clearFakeAnnotationCache();
        popuplateResidueIntervalsBySequence();
    }

    /**
     * The threshold of 10 regions trades memory for lookup speed. Below it the index is discarded,
     * so a stale map can never outlive a shrink.
     */
    private void popuplateResidueIntervalsBySequence() {
        // Each region adds its residue interval once under every sequence number it covers. For
        // example, sequences [2,4) with residues [10,20) put [10,20) under keys 2 and 3.
        if(selectedRegions.size() >= 10) {
            residueIntervalsBySequence = new HashMap<Integer, List<Interval>>();
            for(SelectedRegion selectedRegion : selectedRegions) {
                for(Integer sequence : selectedRegion.getSelectedSequences()) {
                    List<Interval> intervals = residueIntervalsBySequence.get(sequence);
                    if(intervals == null) {
                        intervals = new ArrayList<Interval>();
                        residueIntervalsBySequence.put(sequence, intervals);
                    }
                    intervals.add(selectedRegion.getSelectedResidues());
                }
            }
        }else {
            residueIntervalsBySequence = null;
        }
    }

    /**
     * Removes the tail added last, but only when the count is positive and no larger than the
     * list, then appends the new regions as the new latest addition. The count is then set to
     * lastSelectedRegions.size(). The kept prefix goes into a fresh list rather than being trimmed
     * in place.
     */
    public void replaceMostRecentRegions(List<SelectedRegion> lastSelectedRegions) {
        if (numberOfRegionsAddedInMostRecentAdditionToSelection > 0
            && numberOfRegionsAddedInMostRecentAdditionToSelection <= selectedRegions.size())
        {
            int numberOfRegionsToSave = selectedRegions.size() - numberOfRegionsAddedInMostRecentAdditionToSelection;
            List<SelectedRegion> newSelectedRegions = new ArrayList<SelectedRegion>();
            for (int i = 0; i < numberOfRegionsToSave; i++) {
                newSelectedRegions.add(selectedRegions.get(i));
            }
            selectedRegions = newSelectedRegions;
        }
        addSelectedRegions(lastSelectedRegions);
    }

    /**
     * Returns a subList view over the live list rather than a copy. Changing selectedRegions
     * structurally afterwards makes the view unusable.
     */
    public List<SelectedRegion> getMostRecentlySelectedRegions() {
        return selectedRegions.subList(
                selectedRegions.size() - numberOfRegionsAddedInMostRecentAdditionToSelection,
                selectedRegions.size());
    }

    /**
     * With the index, a sequence counts as selected when it has any entry, even one whose residue
     * intervals are empty.
     */
    public boolean isSequenceSelected(int sequence) {
        if(residueIntervalsBySequence != null) {
            return residueIntervalsBySequence.get(sequence) != null;
        }
        for (int i = 0, selectedRegionsSize = selectedRegions.size(); i < selectedRegionsSize; i++) {
            SelectedRegion selectedRegion = selectedRegions.get(i);
            if (selectedRegion.getSelectedSequences().contains(sequence)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both paths need the sequence and the residue to fall in the same region. A residue selected
     * only in another row does not count.
     */
    public boolean isResidueSelected(int sequenceNumber, int residueNumber) {
        if(residueIntervalsBySequence != null) {
            List<Interval> residuesForSequence = residueIntervalsBySequence.get(sequenceNumber);
            if(residuesForSequence != null) {
                for(Interval interval : residuesForSequence) {
                    if(interval.contains(residueNumber)) {
                        return true;
                    }
                }
            }
            return false;
        }
        for (SelectedRegion selectedRegion : selectedRegions) {
            if (selectedRegion.getSelectedSequences().contains(sequenceNumber)
                    && selectedRegion.getSelectedResidues().contains(residueNumber)) {
                return true;
            }
        }
        return false;
    }

    public int getSelectedAnnotationSequence() {
        return selectedAnnotationSequence;
    }

    public void setSelectedAnnotationSequence(int selectedAnnotationSequence) {
        this.selectedAnnotationSequence = selectedAnnotationSequence;
    }

    public int getSelectedAnnotationNumber() {
        return selectedAnnotationNumber;
    }

    /**
     * A negative number also clears the annotation sequence, so the two fields become unselected
     * together.
     */
    public void setSelectedAnnotationNumber(int selectedAnnotationNumber) {
        this.selectedAnnotationNumber = selectedAnnotationNumber;
        if (selectedAnnotationNumber < 0) {
            selectedAnnotationSequence = -1;
        }
    }

    public Iterable<Integer> getSelectedSequences() {
        return Interval.createIteratableForIntervalList(getSelectedSequenceIntervals());
    }

    public List<Interval> getSelectedSequenceIntervals() {
        return getSequenceIntervals(selectedRegions);
    }

    /**
     * Keeps regions whose sequence rows lie within [startOffset, sequenceCount). Dropping any
     * region also clears the selected annotation. Residues are clipped to [0, gapOffset] unless
     * every row in the region has wrap-around, since only those rows may hold residues beyond that
     * range.
     */
    public void ensureValid(SequenceViewerController controller) {
        List<SelectedRegion> filteredSelectedIntervals = new ArrayList<SelectedRegion>();
        for(SelectedRegion selectedRegion : selectedRegions) {
            Interval sequenceInterval = selectedRegion.getSelectedSequences();
            Interval residueInterval = selectedRegion.getSelectedResidues();
            if(sequenceInterval.getMin() >= controller.getStartOffset() &&  sequenceInterval.getMaxExclusive() <=  controller.getSequenceCount()) {
                boolean allSequencesAreWrapArounds = true;
                for(int sequence : sequenceInterval) {
                    if(!controller.hasWrapAround(sequence)) {
                        allSequencesAreWrapArounds = false;
                        break;
                    }
                }
                if(!allSequencesAreWrapArounds) {
                    residueInterval = residueInterval.clipToRange(0, controller.gapOffset);
                }
                filteredSelectedIntervals.add(new SelectedRegion(sequenceInterval, residueInterval));
            }else {
                selectedAnnotationSequence = -1;
                selectedAnnotationNumber = -1;
            }
        }
        // Replacing the list only when it differs preserves the recent-addition count and the fake
        // cache when nothing was filtered or clipped.
        if(!filteredSelectedIntervals.equals(selectedRegions)) {
            setSelectedRegions(filteredSelectedIntervals);
        }
        if(selectedAnnotationNumber >= 0) {
            // Clears the annotation selection when its number is not below the count of
            // annotations on that sequence, so a stale index never reaches the annotation manager
            // later.
            if(controller.annotationManager.countAnnotations(selectedAnnotationSequence, true) <= selectedAnnotationNumber) {
                selectedAnnotationSequence = -1;
                selectedAnnotationNumber = -1;
            }
        }
    }

    public boolean intersects(SelectedRegion selectedRegion) {
        for(SelectedRegion region : selectedRegions) {
            if(region.intersects(selectedRegion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * s describes the inserted block: its sequences are the rows that receive gaps and its
     * residues give the insert start and width. When s selects nothing, the method returns early
     * and leaves the state unchanged.
     */
    public void adjustSelectionForInsertion(SelectedRegion s, int sequenceCount, int alignmentLength, int numberOfGapsToInsert) {
        if (!s.isSomethingSelected()) {
            return;
        }

        if (isSomethingSelected()) {
            // A selection spanning the whole alignment is handled separately and ends the
            // adjustment here.
            boolean done = maintainEntireSequenceSelectionsIfPossible(alignmentLength, numberOfGapsToInsert, sequenceCount);
            if (done) {
                return;
            }
        }
        Interval residuesShifted = s.getSelectedResidues();
        int start = residuesShifted.getMin();
        int inc = residuesShifted.getLength();
        List<SelectedRegion> newSelectedRegions = new ArrayList<SelectedRegion>();
        // Splitting at the boundaries of s's rows leaves each piece either fully inside or fully
        // outside the edited rows, so the containment test below can decide each piece on its own.
        for (SelectedRegion selectedRegion : selectedRegions) {
            newSelectedRegions.addAll(selectedRegion.splitSequences(s.getSelectedSequences()));
        }

        ArrayList<SelectedRegion> result = new ArrayList<SelectedRegion>();
        for (SelectedRegion option : newSelectedRegions) {
            if (s.getSelectedSequences().contains(option.getSelectedSequences())) {
                // Shift intervals that reach past the start of the inserted gaps
                Interval residues = option.getSelectedResidues();
                int min = residues.getMin();
                // Example with start 10 and inc 3: residues [5,8) stay as they are, [12,15) become
                // [15,18), and a straddling [8,12) grows at one end by 3, chosen by
                // isDirectedLeft.
                if (residues.getMaxExclusive() <= start) {
                    result.add(option);
                } else if (min >= start) {
                    result.add(new SelectedRegion(option.getSelectedSequences(), new Interval(residues.getFrom() + inc, residues.getToExclusive() + inc)));
                } else {
                    if (residues.isDirectedLeft()) {
                        result.add(new SelectedRegion(option.getSelectedSequences(), new Interval(residues.getFrom() + inc, residues.getToExclusive())));
                    } else {
                        result.add(new SelectedRegion(option.getSelectedSequences(), new Interval(residues.getFrom(), residues.getToExclusive() + inc)));
                    }
                }
            } else {
                result.add(option);
            }
        }
        // Going through setSelectedRegions makes the whole adjusted list the latest addition and
        // refreshes the index and cache.
        setSelectedRegions(new ArrayList<SelectedRegion>(result));
    }

    /**
     * Applies only when a single region covers residues Interval(0, alignmentLength) and all rows
     * from min at most 0 up to sequenceCount. That region is then replaced by one covering
     * residues Interval(0, numberOfGapsToInsert). For example, length 100 with 5 gaps gives
     * residues (0,5). When both lengths match, the state is left alone but true is still returned.
     */
    private boolean maintainEntireSequenceSelectionsIfPossible(int alignmentLength, int numberOfGapsToInsert, int sequenceCount) {
        if (selectedRegions.size() != 1) {
            return false;
        }
        SelectedRegion sir = selectedRegions.get(0);
        if (!sir.getSelectedResidues().equals(new Interval(0,alignmentLength))) {
            return false;
        }

        Interval newResiduesInterval = new Interval(0, numberOfGapsToInsert);
        Interval sirSequences = sir.getSelectedSequences();
        if (sirSequences.getMaxExclusive() != sequenceCount || sirSequences.getMin() > 0) {
            return false;
        }
        List<SelectedRegion> newSelectedRegions = new ArrayList<SelectedRegion>();
        newSelectedRegions.add(new SelectedRegion(sirSequences, newResiduesInterval));
        if (alignmentLength != numberOfGapsToInsert) {
            setSelectedRegions(newSelectedRegions);
        }
        return true;
    }

    /**
     * The whole-alignment shortcut is tried only when the deleted residues do not span the full
     * alignment length. trace is passed to it as the new residue width, and with wrapAround it is
     * also the period used by normalize.
     */
    void adjustSelectionForDeletion(SelectedRegion deleted, boolean wrapAround, int sequenceCount, int alignmentLength, int trace) {
        if (deleted.getSelectedResidues().getLength() != alignmentLength && maintainEntireSequenceSelectionsIfPossible(alignmentLength, trace, sequenceCount)) {
            return;
        }
        int wrappingLength = wrapAround ? alignmentLength : 0;
        int wrappingTrace = wrapAround ? trace : 0;

        // This check comes after the shortcut, so an empty deletion can still trigger the
        // whole-alignment adjustment.
        if(!deleted.isSomethingSelected()) {
            return;
        }
        List<SelectedRegion> newSelectedRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion selectedRegion : selectedRegions) {
            newSelectedRegions.addAll(selectedRegion.splitSequences(deleted.getSelectedSequences()));
        }

        // A LinkedHashSet is used because several pieces can collapse to the same empty region at
        // the deletion point, and only one copy of each should remain.
        Set<SelectedRegion> result = new LinkedHashSet<SelectedRegion>();
        for (SelectedRegion selectedRegion : newSelectedRegions) {
            if (deleted.getSelectedSequences().contains(selectedRegion.getSelectedSequences())) {
                Interval selectedResidues = deleted.getSelectedResidues();
                List<SelectedRegion> splitRegions = selectedRegion.splitResidues(selectedResidues);
                // For wrap-around rows the pieces are also split at copies of the deleted block
                // shifted by -4 to +4 alignment lengths. Regions lying further laps away are not
                // split.
                if (wrappingLength > 0) {
                    for (int i = -4; i <= +4; i++) {
                        List<SelectedRegion> temp = new ArrayList<SelectedRegion>();
                        for (SelectedRegion splitRegion : splitRegions) {
                            temp.addAll(splitRegion.splitResidues(selectedResidues.offsetBy(wrappingLength * i)));
                        }
                        splitRegions = temp;
                    }
                }
                for (SelectedRegion splitRegion : splitRegions) {
                    Interval residues = splitRegion.getSelectedResidues();
                    // A piece equal to the deleted residues, in either direction or at a wrapped
                    // copy, collapses to an empty interval at the deleted block's start. This
                    // keeps a caret position on those rows.
                    if (equalsIgnoringDirection(residues, selectedResidues, wrappingLength)) {
                        result.add(normalize(new SelectedRegion(selectedRegion.getSelectedSequences(),
                                new Interval(selectedResidues.getMin(), selectedResidues.getMin())), wrappingTrace));
                    } else if (!contains(selectedResidues, residues, wrappingLength)) {
                        int adjustment = 0;
                        int len = selectedResidues.getLength();
                        int resMin = residues.getMin();
                        // Each lap needed to bring resMin up from below zero adds one deleted
                        // length, and each lap back down past the deleted start subtracts one. The
                        // net count is the number of deleted copies before the piece.
                        if (wrappingLength > 0) {
                            int tempResMin = resMin;
                            while (tempResMin < 0) {
                                tempResMin += wrappingLength;
                                adjustment += len;
                            }
                            while (tempResMin > selectedResidues.getMin()) {
                                tempResMin -= wrappingLength;
                                adjustment -= len;
                            }
                        } else {
                            if (resMin > selectedResidues.getMin()) {
                                adjustment -= len;
                            }
                        }
                        result.add(normalize(splitRegion.offsetBy(adjustment), wrappingTrace));
                    }
                }
            } else {
                result.add(selectedRegion);
            }
        }
        List<SelectedRegion> newList = new ArrayList<SelectedRegion>();
        for (SelectedRegion toAdd : result) {
            // Regions on row -1 alone whose residues run past alignmentLength are clipped to [0,
            // alignmentLength]. They are dropped when they start beyond the alignment.
            if (toAdd.getSelectedSequences().getMin() == -1 && toAdd.getSelectedSequences().getMaxInclusive() == -1
                    && toAdd.getSelectedResidues().getMaxExclusive() > alignmentLength) {
                if (toAdd.getSelectedResidues().getMin() <= alignmentLength) {
                    newList.add(new SelectedRegion(toAdd.getSelectedSequences(),
                            toAdd.getSelectedResidues().clipToRange(0, alignmentLength)));
                }
            } else {
                newList.add(toAdd);
            }
        }
        setSelectedRegions(newList);
    }

    /**
     * Shifts the region by whole periods until its residue min lies in [0, wrappingTrace). For
     * example, with period 100 a region starting at -3 moves to 97. A period of zero leaves the
     * region unchanged.
     */
    private static SelectedRegion normalize(SelectedRegion selectedRegion, int wrappingTrace) {
        if (wrappingTrace > 0) {
            while(selectedRegion.getSelectedResidues().getMin() < 0) {
                selectedRegion = selectedRegion.offsetBy(wrappingTrace);
            }
            while(selectedRegion.getSelectedResidues().getMin() >= wrappingTrace) {
                selectedRegion = selectedRegion.offsetBy(-wrappingTrace);
            }
        }
        return selectedRegion;
    }

    /**
     * Beyond direct and reversed equality, tries nine copies of i1 offset by trace times -4 to +4.
     * Only then does a wrapped interval compare equal.
     */
    private static boolean equalsIgnoringDirection(Interval i1, Interval i2, int trace) {
        if(i1.equals(i2) || i1.equals(i2.reverse())) {
            return true;
        }
        if(trace > 0) {
            for (int i = -4; i <= 4; i++) {
                Interval offset = i1.offsetBy(trace * i);
                if(offset.equals(i2) || offset.equals(i2.reverse())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the container and its shifts by trace times -4 to +4, the same nine laps that the
     * deletion splitting covers.
     */
    private static boolean contains(Interval container, Interval containee, int trace) {
        if (container.contains(containee)) {
            return true;
        }
        if(trace > 0) {
            for (int i = -4; i <= 4; i++) {
                if(container.offsetBy(trace * i).contains(containee)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Interval getBoundingSelectedResidues() {
        return getBoundingInterval(getSelectedResidues());
    }

    /**
     * An alignmentLength of zero turns off wrap splitting. Otherwise an interval that reaches past
     * the end is cut in two. For example, length 100 with residues [95,105) gives [95,100) and
     * [0,5). Empty intervals are skipped, and the pieces are merged by Interval.merge.
     */
    public List<Interval> getBoundingSelectedResiduesList(int alignmentLength) {
        List<Interval> result = new ArrayList<Interval>();
        for (SelectedRegion selectedRegion : selectedRegions) {
            Interval selectedResidues = selectedRegion.getSelectedResidues();
            if (selectedResidues.getLength() > 0) {
                if (alignmentLength > 0 && selectedResidues.getMaxInclusive() >= alignmentLength) {
                    // The interval wraps around the end, so it is split into 2 intervals
                    result.add(new Interval(selectedResidues.getMin(), alignmentLength));
                    result.add(new Interval(0, selectedResidues.getMaxExclusive() - alignmentLength));
                } else {
                    result.add(new Interval(selectedResidues.getMin(), selectedResidues.getMaxExclusive()));
                }
            }
        }
        return Interval.merge(result);
    }

    public List<Interval> getBoundingUnselectedResidues(boolean allowWrapAround, int alignmentLength) {
        // Passing 0 as the length when wrap-around is off keeps intervals that pass the end whole
        // instead of splitting them.
        List<Interval> intervals = new ArrayList<Interval>(getBoundingSelectedResiduesList(allowWrapAround ? alignmentLength : 0));
        // Sorts by start, with shorter intervals first on ties, so the gaps can be found in one
        // left-to-right pass.
        GeneralUtilities.sort(intervals, new Comparator<Interval>() {
            public int compare(Interval o1, Interval o2) {
                int startDiff = o1.getMin() - o2.getMin();
                if (startDiff != 0) {
                    return startDiff;
                } else {
                    return o1.getLength() - o2.getLength();
                }
            }
        });

        List<Interval> result = new ArrayList<Interval>();
        // Emits the gaps between consecutive selected intervals and after the last one. For
        // example, [10,20) and [30,40) in length 50 give [0,10), [20,30) and [40,50).
        int last = 0;
        for (Interval bounding : intervals) {
            if (last < bounding.getMin()) {
                result.add(new Interval(last, bounding.getMin()));
            }
            last = bounding.getMaxExclusive();
        }
        if (last < alignmentLength) {
            result.add(new Interval(last, alignmentLength));
        }
        return result;
    }

    /**
     * Returns the smallest sequence min and the largest exclusive max over all regions.
     */
    public Interval getBoundingSelectedSequences() {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (SelectedRegion i : selectedRegions) {
            Interval sequences = i.getSelectedSequences();
            int currentMin = sequences.getMin();
            if(currentMin < min) {
                min = currentMin;
            }
            int currentMax = sequences.getMaxExclusive();
            if(currentMax > max) {
                max = currentMax;
            }
        }
        return new Interval(min, max);
    }

    /**
     * Grows the result to span each interval not already contained. For example, [2,5) and [8,10)
     * give [2,10). An empty list gives Interval(0, 0).
     */
    public static Interval getBoundingInterval(List<Interval> intervals) {
        Interval result = null;
        for (Interval interval : intervals) {
            if (result == null) {
                result = interval;
            } else if (!result.equals(interval)) {
                if(!result.contains(interval)) {
                    result = new Interval(Math.min(result.getMin(), interval.getMin()), Math.max(result.getMaxExclusive(), interval.getMaxExclusive()));                    
                }
            }
        }
        if (result == null) {
            return new Interval(0, 0);
        }
        return result;
    }

    /**
     * Covers only the tail from the last addition, not the whole selection.
     */
    public Interval getBoundingRecentResidues() {
        return getBoundingInterval(getResidueIntervals(getMostRecentlySelectedRegions()));
    }

    public Interval getBoundingRecentSequences() {
        return getBoundingInterval(getSequenceIntervals(getMostRecentlySelectedRegions()));
    }

    /**
     * Shared annotation type for the synthetic annotation that marks selected residues, so the
     * viewer can draw a selection like an annotation.
     */
    private static final AnnotationManager.AnnotationTypeState FAKE_ANNOTATION_TYPE = new AnnotationManager.AnnotationTypeState(
            "Fake", "Fake", Color.BLACK, false, true, false);
    /**
     * Two single-entry caches: one for the most recent ordinary sequence and one for row -1. Both
     * are reset by clearFakeAnnotationCache whenever regions are added or replaced.
     */
    private AnnotationRecord2 cachedFake = null;
    private int cachedFakeForSequenceNumber = Integer.MIN_VALUE;
    private boolean cachedFakeForConsensus = false;
    private AnnotationRecord2 cachedConsensusFake = null;

    private void clearFakeAnnotationCache() {
        cachedFakeForSequenceNumber = Integer.MIN_VALUE;
        cachedFakeForConsensus = false;
        cachedConsensusFake = null;
        cachedFake = null;
    }

    /**
     * Returns the cached record when asked for the same row again. For row -1 a null result is
     * cached too, while for other rows a null answer is recomputed each time.
     */
    public AnnotationRecord2 getFakeAnnotationForSelectedResiduesIn(int sequenceNumber) {
        if (sequenceNumber == -1 && cachedFakeForConsensus) {
            return cachedConsensusFake;
        }

        if (cachedFakeForSequenceNumber == sequenceNumber) {
            return cachedFake;
        }

        // Only regions with a non-empty residue interval count. A row with only empty carets gets
        // no fake annotation.
        boolean hasSelectedResidues = false;
        for (SelectedRegion region : selectedRegions) {
            if (region.getSelectedSequences().contains(sequenceNumber) && region.getSelectedResidues().getLength() > 0) {
                hasSelectedResidues = true;
            }
        }

        if (!hasSelectedResidues) {
            if (sequenceNumber == -1) {
                cachedFakeForConsensus = true;
                cachedConsensusFake = null;
            }
            return null;
        }

        // Adds one annotation interval for each region covering this row with non-empty residues,
        // in region order, then wraps the annotation in an AnnotationRecord2 tied to the row.
        SequenceAnnotation fake = new SequenceAnnotation(FAKE_ANNOTATION_TYPE.typeName, FAKE_ANNOTATION_TYPE.typeName);
        for (SelectedRegion region : selectedRegions) {
            if (region.getSelectedSequences().contains(sequenceNumber)) {
                Interval selectedResidues = region.getSelectedResidues();
                if (selectedResidues.getLength() > 0) {
                    fake.addInterval(new SequenceAnnotationInterval(selectedResidues));
                }
            }
        }
        AnnotationRecord2 record = new AnnotationRecord2(fake, -5, sequenceNumber, null, FAKE_ANNOTATION_TYPE);

        if (sequenceNumber == -1) {
            cachedConsensusFake = record;
            cachedFakeForConsensus = true;
        } else {
            cachedFakeForSequenceNumber = sequenceNumber;
            cachedFake = record;
        }
        return record;
    }

    /**
     * Bounds are inclusive at both ends. For example, a region with residues 5..9 matches the
     * range 9..12 but not 10..12. Empty residue intervals never match.
     */
    public boolean isAnyResidueInRangeSelected(int sequenceIndex, int resStart, int resEnd) {
        for (SelectedRegion region : selectedRegions) {
            if (region.getSelectedSequences().contains(sequenceIndex)) {
                Interval selectedResidues = region.getSelectedResidues();
                if(selectedResidues.getLength() > 0 && selectedResidues.getMin() <= resEnd && selectedResidues.getMaxInclusive() >= resStart) {
                    return true;
                }
            }
        }
        return false;
    }

    static final String XML_KEY = "SequenceViewerSelectionState";
    private static final String SELECTED_REGIONS_KEY = "selectedRegions";
    private static final String ANNOTATION_SEQUENCE_KEY = "annotationSequence";
    private static final String ANNOTATION_NUMBER_KEY = "annotationNumber";

    /**
     * The regions go through addSelectedRegions, so after loading the recent-addition count equals
     * the region count. A missing annotation child makes Integer.parseInt throw
     * NumberFormatException rather than XMLSerializationException.
     */
    public SequenceViewerSelectionState(Element element) throws XMLSerializationException {
        List<SelectedRegion> regions = XMLSerializer.listFromXML(element.getChild(SELECTED_REGIONS_KEY), SelectedRegion.class);
        addSelectedRegions(regions);
        selectedAnnotationSequence = Integer.parseInt(element.getChildText(ANNOTATION_SEQUENCE_KEY));
        selectedAnnotationNumber = Integer.parseInt(element.getChildText(ANNOTATION_NUMBER_KEY));
    }

    /**
     * Writes the regions and both annotation fields. The recent-addition count is not stored, and
     * the Element constructor rebuilds it from the region count.
     */
    public Element toXML() {
        Element root = new Element(XML_KEY);
        root.addContent(XMLSerializer.listToXML(SELECTED_REGIONS_KEY, selectedRegions));
        Element sequenceNumberElement = new Element(ANNOTATION_SEQUENCE_KEY);
        sequenceNumberElement.setText("" + selectedAnnotationSequence);
        root.addContent(sequenceNumberElement);
        Element numberElement = new Element(ANNOTATION_NUMBER_KEY);
        numberElement.setText("" + selectedAnnotationNumber);
        root.addContent(numberElement);
        return root;
    }

    /**
     * Deserialising into an existing state is not supported. Callers must use the Element
     * constructor.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use constructor");
    }

}
