/*
 * Holds the selection of a sequence viewer. It has an ordered list of SelectedRegion pairs, each
 * joining a selection interval over sequence indices with an edge interval of residue coordinates,
 * plus the selected annotations and up to two shift-clicked annotations. Every change to the
 * region list goes through appendRegions. That method resets the display intervals, records the
 * size of the latest batch, drops the cached annotation wrappers and recomputes the derived fields
 * read by the getters. Edit and move handlers split the current regions, shift their edge
 * intervals and then rebuild the list through replaceRegions. The state is written by toXML and
 * read back only through the Element constructor.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.agrona.collections.Int2IntHashMap;
import org.jdom.Element;

/**
 * Selection state of the {@link com.nordedex.plugins.sequenceviewer.SequenceViewerManager}
 */
public final class SequenceViewerSelectionState implements XMLSerializable {

    /**
     * Ordered list of regions. The last lastRegionCount entries are the most recent batch added by
     * appendRegions. replaceRegions clears this list in place, but replaceLastRegions swaps in a
     * new list object.
     */
    private List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
    /**
     * Null when there are fewer than 10 regions. Otherwise it maps each position inside any
     * region's selection interval to the edge intervals of the regions that cover it. The lookups
     * in getRegionsAt, containsPosition, containsCoordinate and hasSelectionInRange use this map
     * instead of scanning the regions.
     */
    private Map<Integer, IntervalList> regionsByPosition = null;
    /**
     * Size of the batch passed to the latest appendRegions call. replaceLastRegions removes this
     * many regions from the end, and getLastRegions returns them as a view.
     */
    private int lastRegionCount = 0;
    /**
     * Depending on which setter ran last, this may be an immutable empty list or singleton list,
     * or a mutable ArrayList.
     */
    private List<AnnotationPosition> selectedAnnotations = Collections.emptyList();
    /**
     * addShiftClickedAnnotation keeps this list at two entries at most: the main clicked
     * annotation first, then its partner.
     */
    private List<AnnotationPosition> shiftClickedAnnotations = new ArrayList<AnnotationPosition>(2);

    private static final String SELECTED_REGIONS_TAG = "selectedRegions";
    /**
     * These three tags are read only by the Element constructor. toXML writes annotations as
     * "annotation" children instead.
     */
    private static final String ANNOTATION_SEQUENCE_TAG = "annotationSequence";
    private static final String ANNOTATION_NUMBER_TAG = "annotationNumber";
    private static final String ANNOTATION_TRACK_TAG = "annotation_Track";

    /**
     * Name of the root element that toXML writes.
     */
    static final String TYPE_NAME = "SequenceViewerSelectionState";

    /**
     * Display-only intervals set through setIntervals and reset to null by every appendRegions
     * call. fixedInterval, when set, overrides getWrappedIntervals and getCachedTotalLength.
     */
    private Interval boundsInterval;
    private Interval fixedInterval;
    /**
     * Derived values. recalculateCaches rebuilds them from regions after every change, and the
     * getters return them without rescanning.
     */
    private Interval mergedInterval;
    private Interval boundingInterval;
    private int selectionLength;
    private List<SelectedRegion> activeRegions;

    /**
     * Lazily computed by getCachedTotalLength. It is reset to null on each recalculation so that
     * the next call sums the edge intervals again.
     */
    private Integer cachedTotalLength;
    /**
     * When true, getSelectedAnnotation returns null even if exactly one annotation is selected.
     * toXML persists it as the "disableReturningSingleAnnotation" attribute.
     */
    private boolean disableSingleAnnotation;

    /**
     * Type given to the synthetic annotation that getAnnotationAt builds from the selected edge
     * intervals.
     */
    private static final AnnotationType FAKE_STYLE = new AnnotationType("Fake", "Fake", Color.BLACK, false, true, false);

    @Override
    public String toString() {
        // Prints a region count instead of the regions, and an annotation count instead of the
        // annotations, when there are more than 10 of either, so that huge selections stay
        // readable.
        String result = "{State regions=";
        if(regions.size() > 10) {
            result += "[" + regions.size() + " regions] ";
        }
        else {
            result += "[" + StringUtilities.join(", ", regions) + "] ";
        }
        result += getSelectedAnnotation() != null ? getSelectedAnnotation().toString() : "(null)";
        result += " #=" + lastRegionCount;
        if(getSelectedAnnotations().size() > 10) {
            result += " [" + getSelectedAnnotations().size() + " annotations]";
        }
        else {
            result += " " + getSelectedAnnotations();
        }
        result += "}";
        return result;
    }

    /**
     * Goes through appendRegions even with no regions, so the derived fields are filled in rather
     * than left null.
     */
    public SequenceViewerSelectionState() {
        appendRegions(Collections.<SelectedRegion>emptyList());
    }

    /**
     * Copies the region and annotation lists. It shares the cached derived objects (the position
     * map, the active-region list and the intervals) by reference. This works because
     * recalculateCaches assigns new objects rather than mutating the old ones. The transient
     * wrapper caches start empty through their field initialisers.
     */
    public SequenceViewerSelectionState(SequenceViewerSelectionState cloneMe) {
        regions = new ArrayList<SelectedRegion>(cloneMe.regions);
        selectedAnnotations = cloneMe.selectedAnnotations.isEmpty() ? Collections.<AnnotationPosition>emptyList() : new ArrayList<AnnotationPosition> (cloneMe.selectedAnnotations);
        shiftClickedAnnotations = new ArrayList<AnnotationPosition>(cloneMe.shiftClickedAnnotations);
        lastRegionCount = cloneMe.lastRegionCount;
        regionsByPosition = cloneMe.regionsByPosition;
        boundsInterval = cloneMe.boundsInterval;
        fixedInterval = cloneMe.fixedInterval;
        mergedInterval = cloneMe.mergedInterval;
        boundingInterval = cloneMe.boundingInterval;
        selectionLength = cloneMe.selectionLength;
        activeRegions = cloneMe.activeRegions;
        cachedTotalLength = cloneMe.cachedTotalLength;
        disableSingleAnnotation = cloneMe.disableSingleAnnotation;


        // Throws IllegalStateException if the copied single annotation does not match the copied
        // regions.
        validateSelectedAnnotation();
    }

    public SequenceViewerSelectionState(List<SelectedRegion> regions) {
        appendRegions(regions);
    }

    /**
     * Unlike the other constructors, this one does not validate the annotation list against the
     * regions.
     */
    public SequenceViewerSelectionState(List<AnnotationPosition> annotationIds, List<SelectedRegion> regions) {
        appendRegions(regions);
        selectedAnnotations = new ArrayList<AnnotationPosition>(annotationIds);
    }

    /**
     * Throws IllegalStateException unless every region selects only the annotation's sequence row.
     */
    public SequenceViewerSelectionState(List<SelectedRegion>  selectedRegions, AnnotationPosition selectedAnnotation) {
        appendRegions(selectedRegions);
        selectedAnnotations = toAnnotationList(selectedAnnotation);
        validateSelectedAnnotation();
    }

    /**
     * A null annotation becomes an empty list, which clears the selection.
     */
    private List<AnnotationPosition> toAnnotationList(AnnotationPosition selectedAnnotation) {
        if(selectedAnnotation != null) {
            return Collections.singletonList(selectedAnnotation);
        }
        return Collections.emptyList();
    }

    /**
     * Uses immutable compact forms for zero or one entry. Only lists with two or more entries are
     * stored as a mutable ArrayList.
     */
    private List<AnnotationPosition> copyAnnotationList(List<AnnotationPosition> selectedAnnotations) {
        if(selectedAnnotations.size() > 1) {
            return new ArrayList<AnnotationPosition>(selectedAnnotations);
        }
        else if(selectedAnnotations.size() == 1) {
            return Collections.singletonList(selectedAnnotations.get(0));
        }
        return Collections.emptyList();
    }

    /**
     * Applies only when getSelectedAnnotation gives a result, meaning exactly one annotation is
     * selected and the disable flag is off. Each region's selection interval must then be the
     * single row of that annotation. For an annotation on sequence 3, every selection interval
     * must be [3,4). With no regions the check passes.
     */
    private void validateSelectedAnnotation() {
        AnnotationPosition selectedAnnotation = getSelectedAnnotation();
        if(selectedAnnotation != null) {
            for (SelectedRegion region : regions) {
                if(!(region.getSelectionInterval().getLength() == 1 && region.getSelectionInterval().getMin() == selectedAnnotation.getSequenceIndex())) {
                    throw new IllegalStateException("Selected annotation doesn't match selected sequences: " + toString()) ;
                }
            }
        }
    }

    public SequenceViewerSelectionState(SelectedRegion... regions) {
        appendRegions(Arrays.asList(regions));
    }

    /**
     * A reversed pair is moved down by one at both ends, so (5,2) becomes Interval(4,1), while a
     * forward pair such as (2,5) is passed through unchanged.
     */
    public static Interval shrinkInterval(int start, int end) {
        if(start > end) {
            start --;
            end --;
        }
        return new Interval(start, end);
    }

    /**
     * Moves the end one step further from the start in the pair's direction: (2,5) gives
     * Interval(2,6) and (5,2) gives Interval(5,1).
     */
    public static Interval growInterval(int start, int end) {
        if(start > end) {
            return new Interval(start, end - 1);
        }
        else {
            return new Interval(start, end + 1);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceViewerSelectionState that = (SequenceViewerSelectionState) o;

        if (lastRegionCount != that.lastRegionCount) return false;
        if (!selectedAnnotations.equals(that.selectedAnnotations)) return false;
        if (regions != null ? !regions.equals(that.regions) : that.regions != null)
            return false;
        if (!shiftClickedAnnotations.equals(that.shiftClickedAnnotations)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = regions != null ? regions.hashCode() : 0;
        result = 31 * result + lastRegionCount;
        AnnotationPosition selectedAnnotation = getSelectedAnnotation();
        result = 31 * result + (selectedAnnotation != null ? selectedAnnotation.hashCode() : 0);
        return result;
    }

    /**
     * As modifying the regions list of this selection would be bad,
     * this gives you a COPY of the regions list.
     *
     *
     * @return a shallow clone of the regions list.
     */
    public List<SelectedRegion> getRegionsCopy() {
        return new ArrayList<SelectedRegion>(regions);
    }

    /**
     * The total length of the selection. As a selection could include many intervals
     * of length 1, suitable to many zero-length operations this will dynamically determine
     * how long the selection should 'feel', and returns that length. E.g. instead of
     * naively adding all the lengths of length-1 selection intervals this will merge
     * the intervals into a region and measure that region.
     *
     * @return the prescribed size of the selection.
     */
    public int getSelectionLength() {
        // Returns the value computed by computeSelectionLength during the latest recalculation.
        return selectionLength;
    }

    /**
     * No regions gives 0, and one region gives its own selection length. Otherwise duplicate
     * selection intervals are removed first. If all the rest are single rows, their count is the
     * answer, so rows 2, 5 and 5 give 2. Longer intervals are merged with Interval.merge and the
     * merged lengths are summed.
     */
    private int computeSelectionLength() {
        if(regions.size() == 0) {
            return 0;
        }
        if(regions.size() == 1) {
            return regions.get(0).getSelectionInterval().getLength();
        }
        if (boundsInterval != null) {
            return regions.size();
        }

        Set<Interval> selectionIntervals = new LinkedHashSet<Interval>();
        for (SelectedRegion region : regions) {
            selectionIntervals.add(region.getSelectionInterval());
        }
        if(allUnitLength(selectionIntervals)) {
            return selectionIntervals.size();
        }

        List<Interval> merged = Interval.merge(new ArrayList<Interval>(selectionIntervals));
        int length = 0;
        for (Interval interval: merged) {
            length += interval.getLength();
        }
        return length;
    }

    /**
     * Returns true for an empty set. Its only caller passes at least one interval, because it runs
     * only when there are two or more regions.
     */
    private static boolean allUnitLength(Set<Interval> intervals) {
        for (Interval interval : intervals) {
            if(interval.getLength() != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the live list, so the result reflects the current isActive values rather than the
     * cached activeRegions. Returns null if no region is active.
     */
    public SelectedRegion getFirstActiveRegion() {
        for (SelectedRegion region : regions) {
            if(region.isActive()) {
                return region;
            }
        }
        return null;
    }

    /**
     * Returns the list built at the latest recalculation. Modifying it also changes what copies
     * made with the copy constructor see, because they share it.
     */
    public List<SelectedRegion> getActiveRegions() {
        return activeRegions;
    }

    private List<SelectedRegion> collectActiveRegions() {
        List<SelectedRegion> result = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : regions) {
            if(region.isActive()) {
                result.add(region);
            }
        }
        return result;
    }

    /**
     * USE THIS WITH CAUTION - DO NOT MODIFY THE CONTENTS OF THIS LIST.
     * The class is final and im trusting you.
     * @return the live internal list.
     */
    public List<SelectedRegion> getRegions() {
        return regions;
    }

    /**
     * Rescans the live list on each call, unlike getActiveRegions.
     */
    public boolean hasActiveRegion() {
        if(regions.isEmpty()) {
            return false;
        }
        for (SelectedRegion region : regions) {
            if(region.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The distinct edge intervals of all regions, in order of first appearance.
     *
     * @return the edge intervals.
     */
    public List<Interval> getSelectedIntervals() {
        return getRegionIntervals(regions);
    }

    /**
     * Returns an IntervalList of the edge intervals selected at a position.
     * Consider {@link #getWrappedIntervalsAt(int, int)} to account for periodic sequences.
     */
    public IntervalList getRegionsAt(int position) {
        // With 10 or more regions this is a single map lookup. Otherwise it scans every region and
        // allocates the list only on the first hit. Positions with no selection therefore return
        // the shared IntervalList.EMPTY, and duplicate edge intervals are kept.
        IntervalList edgeIntervals;

        if(regionsByPosition != null) {
            IntervalList toReturn = regionsByPosition.get(position);
            if(toReturn != null) {
                return toReturn;
            }
            return IntervalList.EMPTY;
        }

        List<Interval> edgeIntervalsModifiable = null;

        for (int i = 0; i < regions.size(); i++) {
            SelectedRegion region = regions.get(i);
            Interval positionInterval = region.getSelectionInterval();
            if(positionInterval.contains(position)) {
                if(edgeIntervalsModifiable == null) {
                    edgeIntervalsModifiable = new ArrayList<Interval>();
                }
                edgeIntervalsModifiable.add(region.getEdgeInterval());
            }
        }
        if(edgeIntervalsModifiable != null) {
            edgeIntervals = new IntervalList(edgeIntervalsModifiable);
            return edgeIntervals;
        }
        return IntervalList.EMPTY;
    }

    /**
     * Returns an IntervalList of the edge intervals selected at a position, taking into account that the sequence
     * may be periodic and intervals may "wrap" around the end of the sequence: parts split at 0 and wrapLength
     * that lie before 0 or from wrapLength on are shifted by wrapLength into range.
     */
    public IntervalList getWrappedIntervalsAt(int position, int wrapLength) {
        // With wrapLength 100, an edge interval [95,105) at this position is split into [95,100)
        // and [100,105), and the second part is moved back to [0,5). If nothing needed moving, the
        // list from getRegionsAt is returned unchanged. A non-positive wrapLength skips the
        // splitting entirely.
        IntervalList edgeIntervals = getRegionsAt(position);
        if(wrapLength <= 0) {
            return edgeIntervals;
        }
        List<Interval> intervals = new ArrayList<Interval>();
        boolean hasWrappedIntervals = false;
        for (Interval edgeInterval : edgeIntervals) {
            List<Interval> split = edgeInterval.split(new int[]{0, wrapLength});
            for (Interval toAdd : split) {
                if(toAdd.getMin() < 0) {
                    toAdd = toAdd.offsetBy(wrapLength);
                    hasWrappedIntervals = true;
                }
                if(toAdd.getMin() >= wrapLength) {
                    toAdd = toAdd.offsetBy(-wrapLength);
                    hasWrappedIntervals = true;
                }
                intervals.add(toAdd);
            }
        }
        if(hasWrappedIntervals) {
            return new IntervalList(intervals);
        }
        return edgeIntervals;    
    }

    /**
     * Removes duplicates with a LinkedHashSet, so each distinct edge interval appears once in
     * first-appearance order.
     */
    public static List<Interval> getRegionIntervals(List<SelectedRegion> regions) {
        Set<Interval> selectionIntervals = new LinkedHashSet<Interval>();
        for (SelectedRegion region : regions) {
            selectionIntervals.add(region.getEdgeInterval());
        }
        return new ArrayList<Interval>(selectionIntervals);
    }

    /**
     * Same as getRegionIntervals, but collects the distinct selection intervals.
     */
    public static List<Interval> getSelectionIntervals(List<SelectedRegion> regions) {
        Set<Interval> selectionIntervals = new LinkedHashSet<Interval>();
        for (SelectedRegion region : regions) {
            selectionIntervals.add(region.getSelectionInterval());
        }
        return new ArrayList<Interval>(selectionIntervals);
    }

    /**
     * Clears the live list before appending. Passing the list from getRegions here would therefore
     * append nothing and leave the selection empty. After this call the whole new list counts as
     * the last batch.
     */
    public void replaceRegions(List<SelectedRegion> regions) {
        this.regions.clear();
        fixedInterval = null;
        appendRegions(regions);
    }

    /**
     * Cartesian product ordered by selection interval and then by edge interval. Two selection
     * intervals and three edge intervals give six regions.
     */
    public static List<SelectedRegion> crossRegions(List<Interval> selectionIntervals, List<Interval> edgeIntervals) {
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        for (Interval selectionInterval : selectionIntervals) {
            for (Interval edgeInterval : edgeIntervals) {
                regions.add(new SelectedRegion(selectionInterval, edgeInterval));
            }
        }
        return regions;
    }

    /**
     * The order of steps matters. The display intervals go first, then the batch size is recorded.
     * The wrapper caches are cleared so that getAnnotationAt cannot return a wrapper built from
     * the old regions. After the derived fields are rebuilt, validation throws if a single
     * selected annotation no longer matches; by then the regions have already been appended.
     */
    public void appendRegions(List<SelectedRegion> regions) {
        setIntervals(null, null);
        this.regions.addAll(regions);
        lastRegionCount = regions.size();
        clearCaches();
        recalculateCaches();
        validateSelectedAnnotation();
    }

    private void recalculateCaches() {
        // The union of the edge intervals. With no regions, unionOf gives [0,0].
        this.mergedInterval = unionOf(getSelectedIntervals());
        boundingInterval = computeBoundingInterval();

        // The map costs one entry per selected position. For example, a region selecting rows
        // [0,3) puts its edge interval under positions 0, 1 and 2.
        if(regions.size() >= 10) {
            //we want to optimise the contains position function to be something faster than O(n) so build a cache of positions here
            Map<Integer, List<Interval>> intervalsByPosition = new LinkedHashMap<Integer, List<Interval>>();
            for (SelectedRegion region: regions) {
                Interval selectedPositionsInterval = region.getSelectionInterval();
                // Interval is iterated as the sequence of integer positions it covers.
                for (Integer position : selectedPositionsInterval) {
                    List<Interval> intervals = intervalsByPosition.get(position);
                    if(intervals == null) {
                        intervals = new ArrayList<Interval>();
                        intervalsByPosition.put(position, intervals);
                    }
                    intervals.add(region.getEdgeInterval());
                }
            }
            regionsByPosition = new LinkedHashMap<Integer, IntervalList>();
            for(Map.Entry<Integer, List<Interval>> entry : intervalsByPosition.entrySet()) {
                regionsByPosition.put(entry.getKey(), new IntervalList(entry.getValue()));
            }
        }
        else {
            regionsByPosition = null;
        }

        // selectionLength and activeRegions are computed last, and cachedTotalLength is cleared,
        // so all of them reflect the regions just appended.
        selectionLength = computeSelectionLength();
        activeRegions = collectActiveRegions();
        cachedTotalLength = null;
    }

    /**
     * Drops the previous batch before appending the new one. With 5 regions and lastRegionCount 2,
     * the first 3 are kept and newRegions is added after them. If lastRegionCount is 0 or larger
     * than the list, nothing is removed.
     */
    public void replaceLastRegions(List<SelectedRegion> newRegions) {
        if(lastRegionCount > 0 && lastRegionCount <= regions.size()) {
            int endOfStaying = regions.size() - lastRegionCount;
            List<SelectedRegion> newRegionsList = new ArrayList<SelectedRegion>();
            for (int i = 0; i < endOfStaying; i++) {
                newRegionsList.add(regions.get(i));
            }
            this.regions = newRegionsList;
        }
        appendRegions(newRegions);
        setIntervals(null, null);
    }

    /**
     * A subList view backed by the live list. It must not be kept across any change to the
     * regions.
     */
    public List<SelectedRegion> getLastRegions() {
        return regions.subList(regions.size() - lastRegionCount, regions.size());
    }

    /**
     * @param position the position in question
     * @return true if position is in the selection interval of any region
     */
    public boolean containsPosition(int position) {
        // With the map in place, a position is selected exactly when the map has a key for it.
        if(regionsByPosition != null) {
            return regionsByPosition.get(position) != null;
        }
        for (int i = 0; i < regions.size(); i++) {
            SelectedRegion region =  regions.get(i);
            Interval selectionInterval = region.getSelectionInterval();
            if(selectionInterval.contains(position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when a single region both covers the position in its selection interval and covers
     * the coordinate in its edge interval.
     */
    public boolean containsCoordinate(int position, int coordinate) {
        if(regionsByPosition != null) {
            IntervalList regions = regionsByPosition.get(position);
            if(regions != null) {
                return regions.contains(coordinate);
            }
            return false;
        }

        for (SelectedRegion region : regions) {
            if(region.getSelectionInterval().contains(position) && region.getEdgeInterval().contains(coordinate)) {
                return true;
            }
        }
        return false;
    }

    public AnnotationPosition getSelectedAnnotation() {
        // Returns an annotation only when exactly one is selected and the disable flag is off.
        return !disableSingleAnnotation && selectedAnnotations.size() == 1 ? selectedAnnotations.get(0) : null;
    }

    public List<AnnotationPosition> getSelectedAnnotations() {
        return selectedAnnotations;
    }

    public List<AnnotationPosition> getShiftClickedAnnotations() {
        return shiftClickedAnnotations;
    }

    /**
     * Traces: [] plus A gives [A]. [A] plus A stays [A]. [A] plus B gives [A,B]. [A,B] plus A
     * gives [A]. [A,B] plus C gives [A,C].
     */
    public void addShiftClickedAnnotation(AnnotationPosition id) {
        if(shiftClickedAnnotations.size() < 2) {
            // Always begin by adding the main single-clicked annotation
            if(shiftClickedAnnotations.isEmpty() || !shiftClickedAnnotations.get(0).equals(id)) {
                shiftClickedAnnotations.add(id);
            }
        }
        else {
            if(shiftClickedAnnotations.get(0).equals(id)) {
                // If main annotation is clicked again, remove the second annotation
                shiftClickedAnnotations.remove(1);
            }
            else {
                // Replace previously-selected second annotation
                shiftClickedAnnotations.set(1, id);
            }
        }
    }

    public void clearShiftClickedAnnotations() {
        shiftClickedAnnotations.clear();
    }

    /**
     * Turns the disable flag back on, so that a single annotation set here is reported by
     * getSelectedAnnotation. Passing null clears every selected annotation.
     */
    public void setSelectedAnnotation(AnnotationPosition selectedAnnotation) {
        this.disableSingleAnnotation = false;
        selectedAnnotations = toAnnotationList(selectedAnnotation);
        validateSelectedAnnotation();
    }

    /**
     * The flag is only ever set here, never cleared. It stays on until setSelectedAnnotation or
     * setDisableSingleAnnotation(false) is called.
     */
    public void setSelectedAnnotations(List<AnnotationPosition> selectedAnnotations) {
        if(selectedAnnotations.size() == 1 && this.selectedAnnotations.size() > 1) {
            // narrowing a multiple selection down to one annotation does not make it the single selected annotation
            disableSingleAnnotation = true;
        }
        // Copied so that later changes to the caller's list do not reach this state.
        this.selectedAnnotations = copyAnnotationList(selectedAnnotations);
        validateSelectedAnnotation();
    }

    public void setDisableSingleAnnotation(boolean disable) {
        this.disableSingleAnnotation = disable;
    }

    /**
     * This makes no attempt to eliminate duplicate positions in the iterator
     *
     * @return a suitable iterator for iterating all of the positions of the selected intervals.
     */
    public Iterable<Integer> iteratePositions() {
        // A position covered by two distinct selection intervals is produced twice.
        return Interval.createIteratableForIntervalList(getPositionIntervals());
    }

    /**
     * Distinct selection intervals, in first-appearance order.
     */
    public List<Interval> getPositionIntervals() {
        return getSelectionIntervals(regions);
    }

    /**
     * Acts only when every region already covers the whole sequence set. Each selection then
     * becomes [its min, sequence count) with its edge unchanged. With 4 sequences, a consensus-row
     * region [-1,0) becomes [-1,4).
     */
    public void extendRegionsToEnd(SequenceViewerManager manager) {
        if(coversWholeSequence(manager)) {
            List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
            for (SelectedRegion region : regions) {
                newRegions.add(new SelectedRegion(new Interval(region.getSelectionInterval().getMin(), manager.getSequenceCount()), region.getEdgeInterval()));
            }
            replaceRegions(newRegions);
        }
    }

    public boolean coversWholeSequence(SequenceViewerManager manager) {
        List<SelectedRegion> selectedRegions = getRegions();
        if(selectedRegions.isEmpty()) {
            return false;
        }
        for (SelectedRegion region : selectedRegions) {
            if (!coversRegion(manager, region)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With 5 sequences, [0,5) and [-1,5) count as covering, [1,5) does not, and the lone consensus
     * row -1 always counts.
     */
    public static boolean coversRegion(SequenceViewerManager m, SelectedRegion region) {
        Interval selectionInterval = region.getSelectionInterval();
        return (selectionInterval.getMin() <= 0 && selectionInterval.getMaxExclusive() >= m.getSequenceCount()) ||
                (selectionInterval.getMin() == -1 && selectionInterval.getMaxInclusive() == -1);
    }

    /**
     * Does nothing unless a bounds interval is set. It then clears the display intervals, and
     * above 1000 regions it also drops every region and every selected annotation.
     */
    public void trimOversizedSelection() {
        if(this.boundsInterval != null) {
            setIntervals(null, null);
            if(regions.size() > 1000) {
                replaceRegions(Collections.<SelectedRegion>emptyList());
                setSelectedAnnotation(null);
            }
        }
    }

    /**
     * Sanitise our internal state so it is valid in the reference of the current sequences
     * @param manager the viewer whose sequences the state is checked against
     */
    public void revalidate(SequenceViewerManager manager) {
        // Regions whose selection interval falls outside the rows are dropped, and dropping one
        // turns off the single-annotation result. The lower limit is -1 when a consensus row
        // exists, otherwise 0.
        List<SelectedRegion> validRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion pair : regions) {
            Interval selectionInterval = pair.getSelectionInterval();
            Interval edgeInterval = pair.getEdgeInterval();
            int low = manager.hasConsensusRow() ? -1 : 0;
            if(selectionInterval.getMin() < low || selectionInterval.getMaxExclusive() > manager.getSequenceCount()) {
                disableSingleAnnotation = true;
                continue;
            }

            boolean edgeRegionOkay = true;
            // The edge interval is wrapped only if every selected row is circular. If any row is
            // not circular, the edge is clipped to the longest sequence instead.
            for (Integer position : selectionInterval) {
                if (!manager.isCircular(position)) {
                    edgeRegionOkay = false;
                    break;
                }
            }
            if (!edgeRegionOkay) {
                edgeInterval = edgeInterval.clipToRange(0, manager.maxSequenceLength);
            } else {
                if (selectionInterval.getLength() == 1) {
                    // For a single circular row, the edge moves forward by that row's length until
                    // it is non-negative. With length 100, [-30,-10) becomes [70,90).
                    while(edgeInterval.getMin() < 0) {
                        edgeInterval = edgeInterval.offsetBy(manager.sequences.getSequenceLength(selectionInterval.getMin()));
                    }
                } else {
                    edgeInterval = edgeInterval.clipToRange(0, Integer.MAX_VALUE);
                }
            }
            validRegions.add(new SelectedRegion(selectionInterval, edgeInterval));
        }
        // Replacing only when something changed keeps lastRegionCount and the display intervals of
        // a state that is already valid.
        if (!validRegions.equals(regions)) {
            replaceRegions(validRegions);
        }
        // If any annotation is dropped, the survivors replace the list and the single-annotation
        // result is turned off.
        if (!selectedAnnotations.isEmpty()) {
            ArrayList<AnnotationPosition> newAnnotations = new ArrayList<AnnotationPosition>();
            if (filterValidAnnotations(manager, selectedAnnotations, newAnnotations)) {
                selectedAnnotations = newAnnotations;
                disableSingleAnnotation = true;
            }
            // A remaining single annotation is kept only if the selection that
            // manager.selectionModel builds for that annotation has the same regions as this
            // state.
            if (selectedAnnotations.size() == 1) {
                SequenceViewerSelectionState selectionState = manager.selectionModel.selectionFor(manager.annotations.getWrapper(selectedAnnotations.get(0)));
                if (!selectionState.getRegionsCopy().equals(regions)) {
                    Logs.info("Single selected annotation does not correspond to selected region. Clearing it.\n" +
                            "Annotation Region: " + selectionState.getRegionsCopy() + "\n" +
                            "Selected Region:   " + regions);
                    selectedAnnotations = Collections.emptyList();
                }
            }
        }
        // The survivors of the shift-click list are stored as a LinkedList.
        if (!shiftClickedAnnotations.isEmpty()) {
            LinkedList<AnnotationPosition> newAnnotations = new LinkedList<AnnotationPosition>();
            if (filterValidAnnotations(manager, shiftClickedAnnotations, newAnnotations)) {
                shiftClickedAnnotations = newAnnotations;
            }
        }
    }

    /**
     * Fills the empty buffer validAnnotations with the entries that still resolve, and returns
     * true if any were dropped. A sequence index at or beyond the sequence count is invalid. A
     * negative track index means the sequence's own annotations, checked against
     * getAnnotationCount. Otherwise the track must exist, be loaded and hold the index.
     */
    private static boolean filterValidAnnotations(SequenceViewerManager manager, List<AnnotationPosition> annotations, List<AnnotationPosition> validAnnotations) {
        assert validAnnotations.isEmpty() : "validAnnotations should be used as an empty buffer";
        boolean someInvalid = false;
        for (AnnotationPosition annotationId : annotations) {
            boolean valid = true;
            if(annotationId.getSequenceIndex() >= manager.getSequenceCount()) {
                valid = false;
            }
            else if(annotationId.getTrackIndex() < 0) {
                if(manager.annotations.getAnnotationCount(annotationId.getSequenceIndex(), true) <= annotationId.getAnnotationIndex()) {
                    valid = false;
                }
            }
            else {
                SequenceViewerAnnotationTrack track = manager.annotations.getTrack(annotationId);
                if (track == null || !track.isLoaded()) {
                    valid = false;
                }
                else {
                    if (annotationId.getAnnotationIndex() >= track.getAnnotationCount()) {
                        valid = false;
                    }
                }
            }

            if (valid) {
                validAnnotations.add(annotationId);
            }
            else {
                someInvalid = true;
            }
        }
        return someInvalid;
    }

    /**
     * True if the given pair overlaps any existing region, as judged by SelectedRegion.overlaps.
     */
    public boolean overlaps(SelectedRegion pair) {
        for (SelectedRegion existing : regions) {
            if(existing.overlaps(pair)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shift to the right of the region, and shrink part along the right. Size of shift and shrink is equal to Interval.getLength
     *
     * @param affectedRegion the region whose edge interval was edited
     */
    public void shiftRegionsAfterEdit(final SelectedRegion affectedRegion, int sequenceLength, int oldLength, int newLength) {
        if(!affectedRegion.isActive()) {
            return;
        }
        // A single region that spans the whole old sequence is resized by
        // replaceWholeSequenceRegion, and the general path below is skipped.
        if (hasActiveRegion() && replaceWholeSequenceRegion(oldLength, newLength, sequenceLength)) {
            return;
        }
        Interval edgeInterval = affectedRegion.getEdgeInterval();
        int start = edgeInterval.getMin();
        int lengths = edgeInterval.getLength();

        List<SelectedRegion> regionsToChange = new ArrayList<SelectedRegion>();
        for (SelectedRegion existing : regions) {
            // Splitting by the affected selection first lets rows outside it keep their edges
            // unchanged.
            regionsToChange.addAll(existing.splitBySelection(affectedRegion.getSelectionInterval()));
        }

        List<SelectedRegion> toReplaceWith = new ArrayList<SelectedRegion>();
        for (SelectedRegion existing : regionsToChange) {
            if(!affectedRegion.getSelectionInterval().contains(existing.getSelectionInterval())) {
                toReplaceWith.add(existing);
            } else {
                Interval interval = existing.getEdgeInterval();
                if(interval.getMaxExclusive() <= start) {
                    toReplaceWith.add(existing);
                }
                else if(interval.getMin() >= start) {
                    //we are after edit, shift by the length amount
                    int newStart = interval.getFrom() + lengths;
                    int newEnd = interval.getToExclusive() + lengths;
                    toReplaceWith.add(new SelectedRegion(existing.getSelectionInterval(), new Interval(newStart, newEnd)));
                }
                else {
                    //around edit, grow region by the length amount
                    if(interval.isDirectedLeft()) {
                        toReplaceWith.add(new SelectedRegion(existing.getSelectionInterval(), new Interval(interval.getFrom() + lengths, interval.getToExclusive())));
                    }
                    else {
                        toReplaceWith.add(new SelectedRegion(existing.getSelectionInterval(), new Interval(interval.getFrom(), interval.getToExclusive() + lengths)));
                    }
                }
            }
        }
        replaceRegions(new ArrayList<SelectedRegion>(toReplaceWith));            
    }

    /**
     * Applies only to exactly one region whose edge is [0, oldSequenceLength), with a selection
     * that starts at or before 0 and ends at sequenceAnnotationMax. Old 100 and new 120 turn the
     * edge [0,100) into [0,120). It returns true even when the lengths are equal, so the caller
     * still skips its general path.
     */
    private boolean replaceWholeSequenceRegion(int oldSequenceLength, int newSequenceLength, int sequenceAnnotationMax) {
        //if we are equal to the whole sequence, change the region
        if(regions.size() != 1) {
            return false;
        }
        SelectedRegion region = regions.get(0);
        Interval selectionInterval = new Interval(0, oldSequenceLength);
        if (!region.getEdgeInterval().equals(selectionInterval)) {
            return false;
        }
        //if it is the whole sequence change range bounds
        Interval newRegionSelection = new Interval(0, newSequenceLength);
        Interval positionInterval = region.getSelectionInterval();
        if(positionInterval.getMaxExclusive() == sequenceAnnotationMax && positionInterval.getMin() <= 0) {
            List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
            newRegions.add(new SelectedRegion(positionInterval, newRegionSelection));
            if(oldSequenceLength != newSequenceLength) {
                replaceRegions(newRegions);
            }
            return true;
        }
        return false;
    }


    /**
     * This method is called after a (possibly linked) region is moved. Regions overlapping the moved region
     * are split by its edge interval; the moved part collapses to an empty interval at its start and the
     * parts after it shift back by its length (or, for periodic sequences, by whole periods into range).
     *
     * @param movedEdgeRegion Old location of region
     * @param periodic true if the sequences are periodic
     * @param sequenceLength length of the sequences
     * @param oldLength old length of _movedEdgeRegion_
     * @param newLength new length of _movedEdgeRegion_
     */
    void moveRegion(SelectedRegion movedEdgeRegion, final boolean periodic, final int sequenceLength, int oldLength, int newLength) {
        if (movedEdgeRegion.getEdgeInterval().getLength() != oldLength && replaceWholeSequenceRegion(oldLength, newLength, sequenceLength)) {
            return;
        }

        // For periodic sequences, oldLength is the period used for splitting and matching.
        // newLength is the period that the results are wrapped into at the end.
        final int slideLength = periodic ? oldLength : 0;
        final int finalSlideLength = periodic ? newLength : 0;

        if (!movedEdgeRegion.isActive()) {
            return;
        }

        //find all the intervals whose selection entries will overlap our edge interval
        List<SelectedRegion> overlappingRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion existing : regions) {
            overlappingRegions.addAll(existing.splitBySelection(movedEdgeRegion.getSelectionInterval()));
        }

        //now we split the overlapping regions by our edge interval.

        Set<SelectedRegion> toReplaceWith = new LinkedHashSet<SelectedRegion>();
        for (SelectedRegion overlappingRegion : overlappingRegions) {
            if(!movedEdgeRegion.getSelectionInterval().contains(overlappingRegion.getSelectionInterval())) {
                toReplaceWith.add(overlappingRegion);
                continue;
            }
            {
                // The edge interval of the moved region
                Interval recipeationInterval = movedEdgeRegion.getEdgeInterval();
                // The piece is cut at the moved edge so that the moved part can be handled
                // separately from the rest.
                List<SelectedRegion> splitRegions = overlappingRegion.splitByEdge(recipeationInterval);
                if (slideLength > 0) {
                    // For periodic sequences also split by the copies of the moved interval
                    // shifted by whole periods.
                    for (int i = -4; i <= 4; i ++) {
                        List<SelectedRegion> newSplitRegions = new ArrayList<SelectedRegion>();
                        for (SelectedRegion splitRegion : splitRegions) {
                            Interval newInterval = recipeationInterval.offsetBy(slideLength * i);
                            newSplitRegions.addAll(splitRegion.splitByEdge(newInterval));
                        }
                        splitRegions = newSplitRegions;
                    }
                }
                for (SelectedRegion splitRegion : splitRegions) {
                    Interval splitEdgeInterval = splitRegion.getEdgeInterval();
                    // The piece that matches the moved edge, in either direction and allowing for
                    // the period, collapses to an empty interval at the moved edge's start. For a
                    // moved edge [10,15), the piece becomes [10,10).
                    boolean containsDockedEdge = matchesWithPeriod(splitEdgeInterval, recipeationInterval, slideLength);
                    if (containsDockedEdge) {
                        //this piece is where the moved region was: collapse it to an empty interval at its start
                        Interval selectionInterval = new Interval(recipeationInterval.getMin(), recipeationInterval.getMin());
                        toReplaceWith.add(shiftRegionIntoRange(new SelectedRegion(overlappingRegion.getSelectionInterval(), selectionInterval), finalSlideLength));
                        continue;
                    }
                    boolean containsLiftedEdge = containsWithPeriod(recipeationInterval, splitEdgeInterval, slideLength);
                    // Pieces that lie inside the moved edge but do not match it are left out, so
                    // they disappear from the selection.
                    if (!containsLiftedEdge) {
                        int shift = recipeationInterval.getLength();
                        int finalShift = 0;
                        // The piece's start is first brought into the same period as the moved
                        // edge, and each period it moves down counts one moved length of shift.
                        // With period 100 and moved edge [10,15), the piece [20,30) has its min
                        // moved to -80, giving a shift of -5 and the result [15,25).
                        if (slideLength > 0) { // <-- periodic
                            int min = splitEdgeInterval.getMin();
                            while (min < 0) {
                                min += slideLength;
                                finalShift += shift;
                            }
                            while (min > recipeationInterval.getMin()) {
                                min -= slideLength;
                                finalShift -= shift;
                            }
                        } else {
                            // Without a period, pieces starting after the moved edge shift left by
                            // its length, so [20,30) becomes [15,25). Pieces before it stay where
                            // they are.
                            final boolean liftedDirectedLeft = splitEdgeInterval.getMin() > recipeationInterval.getMin();
                            if (liftedDirectedLeft) {
                                finalShift = -shift;
                            }
                        }
                        toReplaceWith.add(shiftRegionIntoRange(splitRegion.offsetEdge(finalShift), finalSlideLength));
                    }

                }

            }
        }
        ArrayList<SelectedRegion> finalRegionList = new ArrayList<SelectedRegion>();
        for(SelectedRegion toReplaceWithRegion : toReplaceWith) {
            // Edges of regions on the consensus row only are clipped to [0, newLength]. Such an
            // edge is dropped when it starts beyond newLength.
            if(toReplaceWithRegion.getSelectionInterval().getMin() == -1 && toReplaceWithRegion.getSelectionInterval().getMaxInclusive() == -1) {
                if(toReplaceWithRegion.getEdgeInterval().getMaxExclusive() > newLength) {
                    if(toReplaceWithRegion.getEdgeInterval().getMin() <= newLength) {
                        finalRegionList.add(new SelectedRegion(toReplaceWithRegion.getSelectionInterval(), toReplaceWithRegion.getEdgeInterval().clipToRange(0, newLength)));
                    }
                    //else remove
                }
                else {
                    finalRegionList.add(toReplaceWithRegion);
                }
            }
            else {
                finalRegionList.add(toReplaceWithRegion);
            }
        }


        replaceRegions(finalRegionList);
    }

    /**
     * With a positive period, the edge moves by whole periods until its min lies in [0, period).
     * With period 100, a min of -20 becomes 80 and a min of 250 becomes 50. A non-positive period
     * leaves the region unchanged.
     */
    private static SelectedRegion shiftRegionIntoRange(SelectedRegion region, int slideLength) {
        if(slideLength > 0) {
            while(region.getEdgeInterval().getMin() < 0) {
                region = region.offsetEdge(slideLength);
            }
            while(region.getEdgeInterval().getMin() >= slideLength) {
                region = region.offsetEdge(-slideLength);
            }
        }
        return region;
    }

    /**
     * Matches the interval or its reverse, directly or shifted by up to four periods either way. A
     * copy further away is not recognised.
     */
    private static boolean matchesWithPeriod(Interval edge, Interval matchTo, int period) {
        if (edge.equals(matchTo) || edge.equals(matchTo.reverse())) {
            return true;
        } else if (period > 0) {
            for (int i = -4; i <= 4; i ++) {
                Interval periodicEdge = edge.offsetBy(i * period);
                if(periodicEdge.equals(matchTo) || periodicEdge.equals(matchTo.reverse()))  {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests containment by the edge itself or by its copies shifted up to four periods either way.
     */
    private static boolean containsWithPeriod(Interval edge, Interval splitEdgeInterval, int period) {
        if (edge.contains(splitEdgeInterval)) {
            return true;
        } else if (period > 0) {
            for (int i = -4; i <= 4; i ++) {
                if (edge.offsetBy(i * period).contains(splitEdgeInterval)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The smallest interval that covers all of the edge intervals of the regions.
     *
     * @return interval, or [0, 0] if there are no regions.
     */
    public Interval getMergedInterval() {
        // Computed once per recalculation by unionOf over the distinct edge intervals.
        return mergedInterval;
    }

    public SelectedRegion getBoundingRegion() {
        // Pairs the bounding selection interval with the merged edge interval, both taken from the
        // caches.
        return new SelectedRegion(getBoundingInterval(), getMergedInterval());
    }

    /**
     * Merges the non-empty edge intervals of all regions; an interval reaching past seqLength
     * (when seqLength is positive) is split and wrapped around the origin.
     *
     * @return a list of merged edge intervals
     */
    public List<Interval> getWrappedIntervals(int seqLength) {
        // A fixed interval, when one is set, replaces the computed result entirely.
        if(fixedInterval != null) {
            return Collections.singletonList(fixedInterval);
        }
        List<Interval> toReturn = new ArrayList<Interval>();
        for (SelectedRegion region: regions) {
            Interval regionEdge = region.getEdgeInterval();

            // Empty edge intervals are skipped. With seqLength 100, [90,110) becomes [90,100) plus
            // [0,10). Only one pass over the end is unwrapped.
            if(regionEdge.getLength() > 0) {
                //if we are wrapping around the origin then split the interval there
                if (seqLength > 0 && regionEdge.getMaxInclusive() >= seqLength) {
                    toReturn.add(new Interval(regionEdge.getMin(), seqLength));
                    toReturn.add(new Interval(0, regionEdge.getMaxExclusive() - seqLength));
                }
                else {
                    toReturn.add(new Interval(regionEdge.getMin(), regionEdge.getMaxExclusive()));
                }
            }
        }
        return Interval.merge(toReturn);
    }

    /**
     * @param periodic true means that sequence is periodic
     * @param length start of the range
     * @param maxEnd end of the range
     * @return the parts of the range that are not covered by the selection
     */
    public List<Interval> getGapIntervals(boolean periodic, int length, int maxEnd) {
        List<Interval> regions;
        // Above 100 active regions, the single merged span stands in for the individual intervals,
        // which gives a coarser result.
        if (getActiveRegions().size() > 100) {
            regions = Collections.singletonList(getMergedInterval());
        } else {
            regions = new ArrayList<Interval>(getWrappedIntervals(periodic ? maxEnd : 0));
        }
        if(regions.isEmpty()) {
            return Collections.singletonList(new Interval(length, maxEnd));
        }

        // Sorted by start and then by length, so the gaps can be found in one pass.
        GeneralUtilities.sort(regions, (o1, o2) -> {
            int difference = o1.getMin() - o2.getMin();
            if(difference != 0) {
                return difference;
            }
            return o1.getLength() - o2.getLength();
        });

        List<Interval> toReturn = new ArrayList<Interval>();
        // Without a period, the gaps over [0,100) around [10,20) and [50,60) are [0,10), [20,50)
        // and [60,100).
        int lastEnd = length;
        if (periodic) {
            // start after the part of the last interval that wraps around the origin
            Interval last = regions.get(regions.size() - 1);
            // For periodic sequences, the length argument is ignored here. The scan begins where
            // the last sorted interval reaches past maxEnd, or at 0.
            lastEnd = Math.max(0, last.getMaxExclusive() - maxEnd);
        }
        for (Interval next : regions) {
            if(lastEnd < next.getMin()) {
                toReturn.add(new Interval(lastEnd, next.getMin()));
            }
            lastEnd = next.getMaxExclusive();
        }
        if(lastEnd < maxEnd) {
            toReturn.add(new Interval(lastEnd, maxEnd));
        }
        return toReturn;
    }

    /**
     * The smallest interval that bounds all of the selected region positions.
     *
     *  @return bounds interval
     */
    public Interval getBoundingInterval() {
        return boundingInterval;
    }

    private Interval computeBoundingInterval() {
        // Uses the smallest selection start and the largest exclusive selection end over all
        // regions.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (SelectedRegion region : regions) {
            Interval other = region.getSelectionInterval();
            if(other.getMin() < min) {
                min = other.getMin();
            }
            if(other.getMaxExclusive() > max) {
                max = other.getMaxExclusive();
            }
        }
        return new Interval(min, max);
    }

    /**
     * Smallest single interval spanning them all, so gaps are included: [2,5) and [8,10) give
     * [2,10). An empty list gives [0,0].
     */
    public static Interval unionOf(List<Interval> intervals) {
        Interval result = null;
        for (Interval other : intervals) {
            if(result == null) {
                result = other;
                continue;
            }
            if(result.equals(other)) {
                continue;
            }
            if(result.contains(other)) {
                continue;
            }
            
                
            result = new Interval(Math.min(result.getMin(), other.getMin()), Math.max(result.getMaxExclusive(), other.getMaxExclusive()));
        }
        if(result == null) {
            return new Interval(0, 0);
        }
        return result;
    }

    /**
     * Span of the edges added in the latest batch.
     */
    public Interval getLastRegionsSpan() {
        return unionOf(getRegionIntervals(getLastRegions()));
    }

    /**
     * Span of the rows selected in the latest batch.
     */
    public Interval getLastRegionsPositionSpan() {
        return unionOf(getSelectionIntervals(getLastRegions()));
    }

    /**
     * A one-entry cache for the last position other than -1. Position -1 has its own slot, with a
     * flag because a null wrapper is a valid cached answer there. clearCaches empties both slots
     * on every region change.
     */
    private transient int cachedPosition = Integer.MIN_VALUE;
    private transient boolean cachedWrapperValid = false;
    private transient SequenceAnnotationWrapper cachedWrapperMinusOne = null;
    private void clearCaches() {
        cachedPosition = Integer.MIN_VALUE;
        cachedWrapperValid = false;
        cachedWrapperMinusOne = null;
        cachedWrapper = null;
    }
    private transient SequenceAnnotationWrapper cachedWrapper = null;

    /**
     * Builds one synthetic annotation from the non-empty edge intervals of every region covering
     * the position, and marks it as coming from the selection. Above 100 regions it returns null,
     * and that result is not cached.
     */
    public SequenceAnnotationWrapper getAnnotationAt(int sequenceSelectionPosition) {
        if(sequenceSelectionPosition == -1 && cachedWrapperValid) {
            return cachedWrapperMinusOne;
        }
        if(cachedPosition == sequenceSelectionPosition) {
            return cachedWrapper;
        }
        boolean hasPosition = false;

        if(regions.size() > 100) {
            return null;
        }
        for (SelectedRegion region: regions) {
            if(region.getSelectionInterval().contains(sequenceSelectionPosition)) {
                if (region.getEdgeInterval().getLength() > 0) {
                    hasPosition = true;
                }
            }
        }
        // For positions other than -1, a miss is not cached, so the regions are scanned again on
        // the next call.
        if(!hasPosition) {
            //no annotation at position
            if(sequenceSelectionPosition == -1) {
                cachedWrapperValid = true;
                cachedWrapperMinusOne = null;
            }
            return null;
        }

        SequenceAnnotation selectedRegionAnnotation = new SequenceAnnotation(FAKE_STYLE.name, FAKE_STYLE.name);
        for (SelectedRegion region: regions) {
            if(region.getSelectionInterval().contains(sequenceSelectionPosition)) {
                Interval edgeInterval = region.getEdgeInterval();
                if(edgeInterval.getLength() > 0) {
                    selectedRegionAnnotation.addInterval(new SequenceAnnotationInterval(edgeInterval));
                }
            }
        }
        SequenceAnnotationWrapper selectedRegionSequenceAnnotation = new SequenceAnnotationWrapper(
                selectedRegionAnnotation, -1, -5,
                sequenceSelectionPosition,
                null, FAKE_STYLE);
        selectedRegionSequenceAnnotation.setFromSelection(true);
        if(sequenceSelectionPosition == -1) {
            cachedWrapperMinusOne = selectedRegionSequenceAnnotation;
            cachedWrapperValid = true;
        }
        else {
            cachedPosition = sequenceSelectionPosition;
            cachedWrapper = selectedRegionSequenceAnnotation;
        }
        return selectedRegionSequenceAnnotation;
    }

    /**
     * intervalEnd is inclusive, so the range 10 to 12 is tested as [10,13). On the scan path,
     * empty edges never count.
     */
    public boolean hasSelectionInRange(int position, int intervalStart, int intervalEnd) {
        if(regionsByPosition != null) {
            IntervalList regions = regionsByPosition.get(position);
            if(regions != null) {
                return regions.overlaps(new Interval(intervalStart, intervalEnd + 1));
            }
            return false;
        }

        for (SelectedRegion region : regions) {
            if(region.getSelectionInterval().contains(position)) {
                Interval interval = region.getEdgeInterval();
                if(interval.getLength() > 0 && interval.getMin() <= intervalEnd && interval.getMaxInclusive() >= intervalStart) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Reads the regions and the disable flag first. appendRegions validates against a still-empty
     * annotation list, so the annotation children are read afterwards. A malformed number throws
     * NumberFormatException.
     */
    public SequenceViewerSelectionState(Element element) throws XMLSerializationException {
        List<SelectedRegion> regions = XMLSerializer.listFromXML(element.getChild(SELECTED_REGIONS_TAG), SelectedRegion.class);
        disableSingleAnnotation = "true".equals(element.getAttributeValue("disableReturningSingleAnnotation"));
        appendRegions(regions);

        selectedAnnotations = new ArrayList<AnnotationPosition>();
        String sequenceIndexElement = element.getChildText(ANNOTATION_SEQUENCE_TAG);
        if(sequenceIndexElement != null) {
            int sequenceIndex = Integer.parseInt(sequenceIndexElement);
            int selectedAnnotationIndex = Integer.parseInt(element.getChildText(ANNOTATION_NUMBER_TAG));
            String trackTag = element.getChildText(ANNOTATION_TRACK_TAG);
            // A missing track tag gives -1, which filterValidAnnotations treats as the sequence's
            // own annotations. A negative annotation number is ignored.
            int trackIndex = trackTag != null ? Integer.parseInt(trackTag) : -1;
            if(selectedAnnotationIndex >= 0) {
                AnnotationPosition annotationId = new AnnotationPosition(sequenceIndex, trackIndex, selectedAnnotationIndex);
                assertSelectionValid();
                if (!isSelectionConsistent()) {
                    annotationId = null;
                }
                if(annotationId != null) {
                    selectedAnnotations.add(annotationId);
                }
            }
        }

        List<Element> annotationElements = element.getChildren("annotation");
        for (Element annotationElement : annotationElements) {
            selectedAnnotations.add(new AnnotationPosition(annotationElement));
        }

        shiftClickedAnnotations = new ArrayList<AnnotationPosition>(2);
        annotationElements = element.getChildren("shiftClickedAnnotation");
        for(Element annotationElement : annotationElements) {
            shiftClickedAnnotations.add(new AnnotationPosition(annotationElement));
        }

        // Rebuilds the derived fields once more after all the annotation lists have been read.
        recalculateCaches();
    }

    /**
     * Only has an effect when Java assertions are enabled.
     */
    private void assertSelectionValid() {
        if(!isSelectionConsistent()) {
            assert false : "Selected annotation is " + getSelectedAnnotation() + " but selected regions=" + regions;
        }
    }

    /**
     * A single annotation is consistent only if the bounding interval of all selected rows is
     * exactly its row. Without a single annotation, the state is always consistent.
     */
    private boolean isSelectionConsistent() {
        if (getSelectedAnnotation() != null) {
            Interval boundingInterval = getBoundingInterval();
            if(!(boundingInterval.getLength() == 1 && boundingInterval.getMin() == getSelectedAnnotation().getSequenceIndex())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Element toXML() {
        Element root = new Element(TYPE_NAME);
        assertSelectionValid();
        List<SelectedRegion> frozenRegions = regions;
        List<AnnotationPosition> frozenSelectedAnnotations = selectedAnnotations;
        // Above 1000 regions, neither the regions nor the selected annotations are written, so the
        // saved state has an empty selection.
        if(regions.size() > 1000) {
            frozenRegions = Collections.emptyList();
            frozenSelectedAnnotations = Collections.emptyList();
        }
        root.addContent(XMLSerializer.listToXML(SELECTED_REGIONS_TAG, frozenRegions));
        if(disableSingleAnnotation) {
            root.setAttribute("disableReturningSingleAnnotation", "true");
        }
        for (AnnotationPosition annotation : frozenSelectedAnnotations) {
            root.addContent(annotation.toElement("annotation"));
        }
        List<AnnotationPosition> frozenShiftClickedAnnotations = shiftClickedAnnotations;
        if(shiftClickedAnnotations.size() > 1000) {
            // Don't persist an oversized shift-click list.
            frozenShiftClickedAnnotations = Collections.emptyList();
        }
        for (AnnotationPosition shiftClickedAnnotation : frozenShiftClickedAnnotations) {
            root.addContent(shiftClickedAnnotation.toElement("shiftClickedAnnotation"));
        }
        return root;
    }

    /**
     * The state can only be rebuilt through the Element constructor.
     */
    @Override
    public void fromXML(Element element) {
        throw new UnsupportedOperationException("use constructor");
    }

    //-------------------------------------Special Regions for Display--------------------------------

    /**
     * Sets the display-only bounds and fixed intervals. These are not serialised.
     *
     * @param boundsInterval bounds interval of the selection.
     * @param fixedInterval fixed edge interval of the selection.
     */
    public void setIntervals(Interval boundsInterval, Interval fixedInterval) {
        this.boundsInterval = boundsInterval;
        this.fixedInterval = fixedInterval;
    }

    public Interval getBoundsInterval() {
        return boundsInterval;
    }

    public Interval getFixedInterval() {
        return fixedInterval;
    }

    /**
     * Sums the distinct edge lengths without merging overlaps. [0,10) and [5,15) give 20, while
     * [0,10) listed twice gives 10.
     */
    public int getCachedTotalLength() {
        if(fixedInterval != null) {
            return fixedInterval.getLength();
        }
        if(cachedTotalLength == null) {
            Set<Interval> edgeIntervals = new LinkedHashSet<Interval>();
            for (SelectedRegion selectedRegion : regions) {
                edgeIntervals.add(selectedRegion.getEdgeInterval());
            }
            int length = 0;
            for (Interval interval: edgeIntervals) {
                length += interval.getLength();
            }
            cachedTotalLength = length;
        }
        return cachedTotalLength;
    }

    /**
     * Produces one SelectionInterval per region: edge interval, then selection interval, with the
     * manager's document and sequence list.
     */
    public SequenceSelection toSequenceSelection(SequenceViewerManager manager) {
        List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for (SelectedRegion selectedRegion : getRegionsCopy()) {
            intervals.add(new SequenceSelection.SelectionInterval(
                    selectedRegion.getEdgeInterval(), selectedRegion.getSelectionInterval(), manager.getDocument(), manager.getSequenceList()));
        }


        return new SequenceSelection(intervals);
    }

    public void remapAnnotationNumbers(int sequenceToRemap, Int2IntHashMap newNumbers) {
        remapAnnotations(selectedAnnotations, sequenceToRemap, newNumbers);
        remapAnnotations(shiftClickedAnnotations, sequenceToRemap, newNumbers);
    }

    /**
     * Changes only entries on the given sequence with a negative track index. The new number
     * replaces the old one unless it is negative or the same. The list is updated in place with
     * set, so it must be mutable.
     */
    private void remapAnnotations(List<AnnotationPosition> annotations, int sequenceToRemap, Int2IntHashMap newNumbers) {
        for (int i = 0; i < annotations.size(); i++) {
            AnnotationPosition current = annotations.get(i);
            if(current.getSequenceIndex() == sequenceToRemap && current.getTrackIndex() < 0) {
                // Only remap sequence annotations
                int newNumber = newNumbers.get(current.getAnnotationIndex());
                if(newNumber >= 0 && newNumber != current.getAnnotationIndex()) {
                    annotations.set(i, new AnnotationPosition(sequenceToRemap, current.getTrackIndex(), newNumber));
                }
            }
        }
    }
}
