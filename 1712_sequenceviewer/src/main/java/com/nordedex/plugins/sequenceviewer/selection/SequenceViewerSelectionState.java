/*
 * Keeps the sequence viewer's selection as an ordered list of regions, each pairing an interval of
 * sequence rows with an interval of residues, plus a list of selected annotation positions, and
 * answers per-row and per-cell hit tests against them. Every change to the region list goes
 * through setRegions, which appends a batch, records its size as lastAddedCount, clears the anchor
 * and override ranges and the annotation cache, and then recomputes every derived value.
 * replaceRegions clears the list before that call, and replaceLastAddedRegions drops only the
 * previous batch, so a repeated edit can swap its own regions in place. The drag edits moveRegion
 * and translateRegion split regions by rows, shift or wrap their residues and replace the whole
 * list. A single selected annotation is checked against the regions so that every region lies on
 * that annotation's one row. State is written by toXML and read back only through the Element
 * constructor.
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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Holds the current selection in the sequence viewer: the selected regions and the selected annotations.
 * <p/>
 * Regions are added with {@link #setRegions(java.util.List)} or {@link #replaceLastAddedRegions(java.util.List)}.
 */
public final class SequenceViewerSelectionState implements XMLSerializable {
    /**
     * Order matters: the last lastAddedCount entries are the most recent batch. replaceRegions
     * clears this list in place, while replaceLastAddedRegions assigns a new list holding the
     * older entries.
     */
    private List<SelectedRegion> selectedRegions = new ArrayList<SelectedRegion>();

    /**
     * Built by rebuildCaches only when there are ten or more regions. It maps each covered row
     * index to an IntervalIndex of that row's residue intervals; rows with no region have no key.
     * When it is null, the hit-test methods scan selectedRegions instead.
     */
    private Map<Integer, IntervalIndex> regionsByPosition = null;

    /**
     * The number of regions added by the last call to {@link #setRegions(java.util.List)}.
     * <p/>
     * {@link #replaceLastAddedRegions(java.util.List)} removes that many regions before adding the new ones,
     * and {@link #getLastAddedRegions()} returns them.
     */
    private int lastAddedCount = 0;

    /**
     * Usually holds 0 or 1 annotation, but can hold several.
     */
    private List<AnnotationPosition> selectedAnnotations = Collections.emptyList();

    private static final String SELECTED_REGIONS_KEY = "selectedRegions";

    /**
     * These three child elements are read only by the Element constructor as one annotation
     * position; toXML never writes them and writes each annotation as an "annotation" child
     * instead.
     */
    private static final String ANNOTATION_SEQUENCE_KEY = "annotationSequence";
    private static final String ANNOTATION_NUMBER_KEY = "annotationNumber";
    private static final String ANNOTATION_TRACK_KEY = "annotation_Track";

    static final String XML_ELEMENT_NAME = "SequenceViewerSelectionState";

    /**
     * Set only through setRanges and cleared by every setRegions call. While it is non-null,
     * computeTotalLength returns the region count, and resetIfOversized acts only in that case.
     */
    private Interval anchorInterval;
    /**
     * When non-null, getMergedIntervals and getCoveredLength report this interval alone and ignore
     * the regions; replaceRegions and setRegions clear it.
     */
    private Interval overrideInterval;

    /**
     * The range of residues covered by selected regions
     *
     * @see SequenceViewerSelectionState#getSelectionBounds()
     */
    private Interval selectionBounds;

    /**
     * The span covered by {@link com.nordedex.plugins.sequenceviewer.selection.SelectedRegion#getSequences}
     * for all selected regions
     */
    private Interval regionSpan;

    /**
     * Cached result of {@link #computeTotalLength()}.
     */
    private int totalLength;

    /**
     * Like {@link #computeDirectedRegions()}, but it is cached.
     */
    private List<SelectedRegion> directedRegions;

    /**
     * The total length covered by the selected regions, computed lazily.
     */
    private Integer cachedCoveredLength;

    /**
     * Lists of more than ten regions or annotations are shown as a count so that large selections
     * keep the text short; "#=" is lastAddedCount.
     */
    @Override
    public String toString() {
        String s = "{State " +
                "regions=";
        if(selectedRegions.size() > 10) {
            s += "[" + selectedRegions.size() + " regions] ";
        }
        else {
            s += "[" + StringUtilities.join(", ", selectedRegions) + "] ";
        }
        s += (getSelectedAnnotation() != null ? getSelectedAnnotation().toString() : "(null)")  +
                " #=" + lastAddedCount;
        if(getAnnotations().size() > 10) {
            s += " [" + getAnnotations().size() + " annotations]";
        }
        else {
            s += " " + getAnnotations();
        }
        s += "}";
        return s;
    }

    /**
     * Going through setRegions with an empty list makes rebuildCaches fill the cached fields, so
     * selectionBounds becomes Interval(0, 0) instead of staying null.
     */
    public SequenceViewerSelectionState() {
        this.setRegions(Collections.<SelectedRegion>emptyList());
    }

    /**
     * Copies both lists and takes the derived fields as they are instead of recomputing them,
     * since they depend only on the copied regions and ranges. rebuildCaches later assigns new
     * objects rather than changing these shared ones.
     */
    public SequenceViewerSelectionState(SequenceViewerSelectionState other) {
        this.selectedRegions = new ArrayList<SelectedRegion>(other.selectedRegions);
        // An empty list stays the shared immutable empty list, and any other list is copied, so
        // later changes to either state's list don't reach the other.
        this.selectedAnnotations = other.selectedAnnotations.isEmpty() ? Collections.<AnnotationPosition>emptyList() : new ArrayList<AnnotationPosition>(other.selectedAnnotations);
        this.lastAddedCount = other.lastAddedCount;
        regionsByPosition = other.regionsByPosition;
        anchorInterval = other.anchorInterval;
        overrideInterval = other.overrideInterval;
        selectionBounds = other.selectionBounds;
        regionSpan = other.regionSpan;
        totalLength = other.totalLength;
        directedRegions = other.directedRegions;
        cachedCoveredLength = other.cachedCoveredLength;
        singleAnnotationDisabled = other.singleAnnotationDisabled;
        validateSelection();
    }

    public SequenceViewerSelectionState(List<SelectedRegion> regions) {
        this.setRegions(regions);
    }

    /**
     * Copies the annotation list as given, without the normalisation or the row check that the
     * other annotation setters apply.
     */
    public SequenceViewerSelectionState(List<AnnotationPosition> annotations, List<SelectedRegion> regions) {
        this.setRegions(regions);
        this.selectedAnnotations = new ArrayList<AnnotationPosition>(annotations);
    }

    public SequenceViewerSelectionState(List<SelectedRegion> regions, AnnotationPosition selectedAnotation) {
        this.setRegions(regions);
        this.selectedAnnotations = toAnnotationList(selectedAnotation);
        validateSelection();
    }

    /**
     * A null annotation becomes an empty list, which getSelectedAnnotation then reports as null.
     */
    private List<AnnotationPosition> toAnnotationList(AnnotationPosition annotation) {
        return annotation != null ? Collections.singletonList(annotation) : Collections.<AnnotationPosition>emptyList();
    }

    /**
     * Two or more entries are copied into an ArrayList, one entry becomes an immutable singleton,
     * and none becomes the immutable empty list, so the caller's list is never kept.
     */
    private List<AnnotationPosition> normalizeAnnotations(List<AnnotationPosition> annotations) {
        return annotations.size() > 1 ? new ArrayList<AnnotationPosition>(annotations) : annotations.size() == 1 ? Collections.singletonList(annotations.get(0)) : Collections.<AnnotationPosition>emptyList();
    }

    /**
     * Checks only when getSelectedAnnotation reports one annotation: every region must cover
     * exactly one row, equal to that annotation's sequence index. With the annotation on row 3,
     * rows [3,4) pass and rows [2,4) throw IllegalStateException. Since setRegions calls this,
     * adding a region on another row while a single annotation is selected throws.
     */
    private void validateSelection() {
        AnnotationPosition sel = getSelectedAnnotation();
        if (sel == null) {
            return;
        }
        for (SelectedRegion region : this.selectedRegions) {
            if (region.getSequences().getLength() != 1 || region.getSequences().getMin() != sel.getSequenceIndex()) {
                throw new IllegalStateException("Selected annotation doesn't match selected sequences: " + toString());
            }
        }
    }

    public SequenceViewerSelectionState(SelectedRegion...regions) {
        this.setRegions(Arrays.asList(regions));
    }

    /**
     * Creates an interval between two positions; when from is after to, both ends move back by one.
     */
    public static Interval intervalBetween(int from, int to) {
        if (from > to) {
            from--;
            to--;
        }
        return new Interval(from, to);
    }

    /**
     * Creates an interval from one position that also includes the other position.
     */
    public static Interval intervalIncluding(int from, int to) {
        // The end moves one step away from the start, so the second argument is covered as an
        // exclusive end: (2, 5) gives Interval(2, 6) and (5, 2) gives Interval(5, 1).
        if (from > to) {
            return new Interval(from, to - 1);
        }
        return new Interval(from, to + 1);
    }

    /**
     * Compares only lastAddedCount, the annotation list and the region list; the derived fields,
     * the anchor and override ranges and singleAnnotationDisabled are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SequenceViewerSelectionState other = (SequenceViewerSelectionState) o;
        if (lastAddedCount != other.lastAddedCount) {
            return false;
        }
        if (!selectedAnnotations.equals(other.selectedAnnotations)) {
            return false;
        }
        if (selectedRegions != null ? !selectedRegions.equals(other.selectedRegions) : other.selectedRegions != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the region list, lastAddedCount and the single annotation reported by
        // getSelectedAnnotation, not the whole annotation list.
        int result = 31 * (selectedRegions != null ? selectedRegions.hashCode() : 0) + lastAddedCount;
        AnnotationPosition selected = getSelectedAnnotation();
        return 31 * result + (selected != null ? selected.hashCode() : 0);
    }

    /**
     * Returns the first region that isn't empty
     */
    public SelectedRegion getFirstDirectedRegion() {
        for (SelectedRegion r : selectedRegions) {
            if(r.isNonEmpty()) {
                return r;
            }
        }
        return null;
    }

    /**
     * Returns the list built by rebuildCaches; the same object is returned until the next rebuild.
     */
    public List<SelectedRegion> getDirectedRegions() {
        return directedRegions;
    }

    /**
     * Keeps the regions for which isNonEmpty holds, in list order; getDirectedRegions serves this
     * result from the cache.
     */
    private List<SelectedRegion> computeDirectedRegions() {
        List<SelectedRegion> directedRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectedRegions) {
            if(region.isNonEmpty()) {
                directedRegions.add(region);
            }
        }
        return directedRegions;
    }

    /**
     * Returns the internal list itself, so the derived fields don't follow changes made through it
     * until rebuildCaches runs.
     */
    public List<SelectedRegion> getSelectedRegions() {
        return selectedRegions;
    }

    /**
     * Gives the same answer as getFirstDirectedRegion() != null.
     */
    public boolean hasDirectedRegion() {
        if(selectedRegions.isEmpty()) {
            return false;
        }
        for (SelectedRegion region : selectedRegions) {
            if(region.isNonEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Residue intervals without duplicates, in the order they are first seen.
     */
    public List<Interval> getSelectedIntervals() {
        return trackIntervalsOf(selectedRegions);
    }

    /**
     * Wraps residue intervals for a row onto a circular length. Each interval is cut by
     * Interval.split at 0 and currentLength, and a piece starting below 0 or at currentLength or
     * later is shifted by one length, so with length 100 a piece [100,105) becomes [0,5). If no
     * piece moved, or the length is not positive, the unwrapped index from getRegionsAt is
     * returned as is.
     */
    public IntervalIndex getWrappedRegions(int selectedRow, int currentLength) {
        IntervalIndex before = getRegionsAt(selectedRow);
        if(currentLength <= 0) {
            return before;
        }
        List<Interval> result = new ArrayList<Interval>();
        boolean wrapped = false;
        for (Interval selectedInterval : before) {
            List<Interval> subIntervals = selectedInterval.split(0, currentLength);
            for (Interval subInterval : subIntervals) {
                if(subInterval.getMin() < 0) {
                    subInterval = subInterval.offsetBy(currentLength);
                    wrapped = true;
                }
                if(subInterval.getMin() >= currentLength) {
                    subInterval = subInterval.offsetBy(-currentLength);
                    wrapped = true;
                }
                result.add(subInterval);
            }
        }
        if(wrapped) {
            return new IntervalIndex(result);
        }
        return before;
    }

    /**
     * With the map, a lookup is enough; otherwise every region whose rows contain selectedRow adds
     * its residues. A row with no regions gets the shared IntervalIndex.EMPTY.
     */
    public IntervalIndex getRegionsAt(int selectedRow) {
        if (regionsByPosition != null) {
            IntervalIndex intervals = regionsByPosition.get(selectedRow);
            return intervals != null ? intervals : IntervalIndex.EMPTY;
        }

        List<Interval> result = null;
        for (int i = 0; i < selectedRegions.size(); i++) {
            SelectedRegion selectedRegion = selectedRegions.get(i);
            if (selectedRegion.getSequences().contains(selectedRow)) {
                if (result == null) {
                    result = new ArrayList<Interval>();
                }
                result.add(selectedRegion.getResidues());
            }
        }
        return result != null ? new IntervalIndex(result) : IntervalIndex.EMPTY;
    }

    /**
     * The LinkedHashSet drops repeated residue intervals while keeping first-seen order.
     */
    public static List<Interval> trackIntervalsOf(List<SelectedRegion> regions) {
        Set<Interval> trackIntervals = new LinkedHashSet<Interval>();
        for (SelectedRegion region : regions) {
            trackIntervals.add(region.getResidues());
        }
        return new ArrayList<Interval>(trackIntervals);
    }

    /**
     * Same as trackIntervalsOf but collects each region's sequence interval.
     */
    public static List<Interval> sequenceIntervalsOf(List<SelectedRegion> regions) {
        Set<Interval> sequenceIntervals = new LinkedHashSet<Interval>();
        for (SelectedRegion region : regions) {
            sequenceIntervals.add(region.getSequences());
        }
        return new ArrayList<Interval>(sequenceIntervals);
    }

    /**
     * Clears the list and the override before setRegions, so the new regions are the whole
     * selection and lastAddedCount equals their count.
     */
    public void replaceRegions(List<SelectedRegion> newIntervals) {
        selectedRegions.clear();
        overrideInterval = null;
        setRegions(newIntervals);
    }

    /**
     * @return every pair of (sequences, row) pairs
     */
    public static List<SelectedRegion> crossProduct(List<Interval> sequenceLines, List<Interval> selectedRows) {
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        for (Interval sequence : sequenceLines) {
            for (Interval row : selectedRows) {
                regions.add(new SelectedRegion(sequence, row));
            }
        }
        return regions;
    }

    /** Adds the regions to the selection; they become the last added regions. */
    public void setRegions(List<SelectedRegion> regions) {
        // The anchor is cleared before rebuildCaches, because computeTotalLength returns the
        // region count while an anchor is set.
        setRanges(null, null);
        selectedRegions.addAll(regions);
        lastAddedCount = regions.size();
        // The per-row pseudo-annotations in the annotation cache are built from the regions, so
        // they must be dropped whenever the regions change.
        resetAnnotationCache();
        rebuildCaches();
        validateSelection();
    }

    /**
     * Rebuilds various caches of the current state - cached values based on the list of selected regions.
     * These must be called whenever the list of selected regions is modified.
     */
    private void rebuildCaches() {
        // Only lists of ten or more regions get the per-row map; smaller lists are scanned
        // directly by the hit tests.
        selectionBounds = boundsOf(getSelectedIntervals());
        regionSpan = computeRegionSpan();
        // Example: with twelve regions, one covering rows [2,4) and residues [10,20) adds [10,20)
        // under both key 2 and key 3.
        if(selectedRegions.size() >= 10) {
            Map<Integer,List<Interval>> temp = new LinkedHashMap<Integer, List<Interval>>();
            for (SelectedRegion selectedRegion : selectedRegions) {
                for (Integer position : selectedRegion.getSequences()) {
                    List<Interval> residues = temp.get(position);
                    if(residues == null) {
                        residues = new ArrayList<Interval>();
                        temp.put(position, residues);
                    }
                    residues.add(selectedRegion.getResidues());
                }
            }
            regionsByPosition = new LinkedHashMap<Integer, IntervalIndex>();
            for (Map.Entry<Integer, List<Interval>> entry : temp.entrySet()) {
                regionsByPosition.put(entry.getKey(), new IntervalIndex(entry.getValue()));
            }
        }
        else {
            regionsByPosition = null;
        }
        totalLength = computeTotalLength();
        directedRegions = computeDirectedRegions();
        // Set to null so that getCoveredLength recomputes it on its next call.
        cachedCoveredLength = null;
    }

    /**
     * Removes the regions added by the last call to {@link #setRegions(java.util.List)}, if any,
     * and then calls {@link #setRegions(java.util.List)} with the given regions.
     */
    public void replaceLastAddedRegions(List<SelectedRegion> regionsForAnnotations) {
        // Removes the previous batch only when its count is positive and not larger than the list.
        // Example: with 5 regions and lastAddedCount 2, the first 3 are kept and the new regions
        // are then appended, making lastAddedCount the new batch's size. Otherwise all current
        // regions stay and the new ones are appended.
        if(lastAddedCount > 0 && lastAddedCount <= selectedRegions.size()) {
            int currentCount = selectedRegions.size() - lastAddedCount;
            List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
            for(int i = 0; i < currentCount; i++) {
                newRegions.add(selectedRegions.get(i));
            }
            selectedRegions = newRegions;
        }
        setRegions(regionsForAnnotations);
        setRanges(null, null);
    }

    /**
     * Returns a subList view of the tail of the internal list; after the list is structurally
     * changed, an ArrayList subList view may throw ConcurrentModificationException when used.
     */
    public List<SelectedRegion> getLastAddedRegions() {
        return selectedRegions.subList(selectedRegions.size() - lastAddedCount, selectedRegions.size());
    }

    /**
     * x is a row index; any region covering the row counts, even one with empty residues.
     */
    public boolean isPositionSelected(int x) {
        if(regionsByPosition != null) {
            IntervalIndex index = regionsByPosition.get(x);
            return index != null;
        }
        for (int i = 0; i < selectedRegions.size(); i++) {
            SelectedRegion selectedRegion = selectedRegions.get(i);
            if(selectedRegion.getSequences().contains(x)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when one region covers both the row and the residue position; with the map, the row's
     * IntervalIndex answers the position query.
     */
    public boolean isCellSelected(int sequenceIndex, int position) {
        if(regionsByPosition != null) {
            IntervalIndex index = regionsByPosition.get(sequenceIndex);
            if(index != null) {
                return index.containsPosition(position);
            }
            return false;
        }
        for(SelectedRegion region : selectedRegions) {
            if(region.getSequences().contains(sequenceIndex) && region.getResidues().contains(position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An annotation is reported only when exactly one is held and singleAnnotationDisabled is
     * false; in every other case the result is null.
     */
    public AnnotationPosition getSelectedAnnotation() {
        return !singleAnnotationDisabled && selectedAnnotations.size() == 1 ? selectedAnnotations.get(0) : null;
    }

    public List<AnnotationPosition> getAnnotations() {
        return selectedAnnotations;
    }

    /**
     * Clears the disabled flag so that the new annotation is reported, and runs the row check
     * against the current regions.
     */
    public void setSelectedAnnotation(AnnotationPosition selection) {
        singleAnnotationDisabled = false;
        this.selectedAnnotations = toAnnotationList(selection);
        validateSelection();
    }

    /**
     * The list is normalised into a new list before the row check runs.
     */
    public void setAnnotations(List<AnnotationPosition> positions) {
        if(positions.size() == 1 && selectedAnnotations.size() > 1) {
            //a single annotation replacing several isn't returned by getSelectedAnnotation()
            singleAnnotationDisabled = true;
        }
        this.selectedAnnotations = normalizeAnnotations(positions);
        validateSelection();
    }

    /**
     * Set when one annotation replaces several in setAnnotations, and when adjustToSequence drops
     * a region or an annotation. It is cleared by setSelectedAnnotation and is saved as an XML
     * attribute.
     */
    private boolean singleAnnotationDisabled;

    public void setSingleAnnotationDisabled(boolean singleAnnotationDisabled) {
        this.singleAnnotationDisabled = singleAnnotationDisabled;
    }

    /**
     * Iterates the row indices of the distinct sequence intervals from getSequenceIntervals.
     */
    public Iterable<Integer> iteratePositions() {
        return Interval.createIteratableForIntervalList(getSequenceIntervals());
    }

    public List<Interval> getSequenceIntervals() {
        return sequenceIntervalsOf(selectedRegions);
    }

    /** If every region covers all sequences, trims the regions' sequences to the sequence count */
    public void trimToSequence(SequenceViewerManager manager) {
        if(coversWholeSequence(manager)) {
            List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
            for (SelectedRegion selected : selectedRegions) {
                regions.add(new SelectedRegion(
                        new Interval(selected.getSequences().getMin(), manager.getSequenceCount()),
                        selected.getResidues()));
            }
            replaceRegions(regions);
        }
    }

    /**
     * An empty selection never counts as covering; otherwise every region must pass
     * regionCoversSequence.
     */
    public boolean coversWholeSequence(SequenceViewerManager manager) {
        List<SelectedRegion> regions = getSelectedRegions();
        if(regions.isEmpty()) {
            return false;
        }
        for (SelectedRegion region : regions) {
            if(!regionCoversSequence(manager, region)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the rows start at or before 0 and reach the sequence count, or when they are row
     * -1 alone. With 5 sequences, [0,5) and [-1,0) are true and [1,5) is false.
     */
    public static boolean regionCoversSequence(SequenceViewerManager manager, SelectedRegion region) {
        Interval sequences = region.getSequences();
        return sequences.getMin() <= 0 && sequences.getMaxExclusive() >= manager.getSequenceCount() ||
                        sequences.getMin() == -1 && sequences.getMaxInclusive() == -1;

    }

    /**
     * Runs only while an anchor range is set. It always clears the ranges, and above 1000 regions
     * it also empties the regions and the annotation.
     */
    public void resetIfOversized() {
        if(anchorInterval != null) {
            setRanges(null, null);
            if(selectedRegions.size() > 1000) {
                replaceRegions(Collections.<SelectedRegion>emptyList());
                setSelectedAnnotation(null);
            }
        }
    }

    /**
     * Intersects with residues with current sequence ranges
     */
    public void adjustToSequence(SequenceViewerManager manager) {
        List<SelectedRegion> validRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectedRegions) {

            Interval sequences = region.getSequences();
            Interval residues = region.getResidues();

            int minimumSequenceNumber = manager.getMinimumSequenceNumber();
            if(manager.isDedicatedAnnotationsViewer() && manager.isAlignment()) {
                //row -1 is valid here
                minimumSequenceNumber = -1;
            }
            // A region whose rows fall outside the row minimum and the sequence count is dropped
            // entirely rather than trimmed.
            if (sequences.getMin() < minimumSequenceNumber || sequences.getMaxExclusive() > manager.getSequenceCount()) {
                singleAnnotationDisabled = true;
                continue;
            }
            boolean circular = true;
            // Every row must be circular for wrapping to apply; a row interval with no rows leaves
            // circular true.
            for (Integer sequenceIndex : sequences) {
                if(!manager.isCircularSequence(sequenceIndex)) {
                    circular = false;
                    break;
                }
            }

            if(!circular) {
                // For non-circular rows, residues are clipped to the range 0 up to
                // maxSequenceLength.
                residues = residues.clipToRange(0, manager.maxSequenceLength);
            }
            else {
                if(sequences.getLength() == 1) {
                    //offset rather than clip so that a selection crossing the origin stays intact
                    while(residues.getMin() < 0) {
                        // Example: a single circular row of length 100 with residues [-5,10)
                        // becomes [95,110), one interval running past the end, which
                        // getMergedIntervals later splits.
                        residues = residues.offsetBy(manager.residues.getSequenceLength(sequences.getMin()));
                    }
                }
                else {
                    // Several circular rows can have different lengths, so negative residues are
                    // clipped instead of shifted.
                    residues = residues.clipToRange(0, Integer.MAX_VALUE);
                }
            }

            validRegions.add(new SelectedRegion(sequences, residues));
        }
        // Replacing only on change keeps lastAddedCount and the ranges when nothing needed
        // adjusting.
        if(!validRegions.equals(selectedRegions)) {
            replaceRegions(validRegions);
        }
         // An annotation is kept when its row exists, and then, with a negative track index, when
         // its index is below the row's annotation count, or, with a track, when the track exists,
         // is visible and has that many annotations.
         if(!selectedAnnotations.isEmpty()) {
            List<AnnotationPosition> revised = new ArrayList<AnnotationPosition>();
            boolean changed = false;
            for(AnnotationPosition position : selectedAnnotations) {
                boolean keep = true;
                if(position.getSequenceIndex() >= manager.getSequenceCount()) {
                    keep = false;
                }
                else if(position.getTrackIndex() < 0) {
                    if(manager.annotations.getAnnotationCount(position.getSequenceIndex(), true) <= position.getAnnotationIndex()) {
                        keep = false;
                    }
                }
                else {
                    SequenceViewerAnnotationTrack track = manager.annotations.getTrack(position);
                    if(track == null || !track.isVisible() || position.getAnnotationIndex() >= track.getAnnotationCount()) {
                        keep = false;
                    }
                }
                if(keep) {
                    revised.add(position);
                }
                else {
                    changed = true;
                }
            }
            if(changed) {
                this.selectedAnnotations = revised;
                singleAnnotationDisabled = true;
            }
        }
    }

    /**
     * True when intersects2 holds between focus and any selected region.
     */
    public boolean containsRegion(SelectedRegion focus) {
        for (SelectedRegion selectedRegion : selectedRegions) {
            if(selectedRegion.intersects2(focus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at once for an empty focus, and tries collapseSingleRegion first when any region is
     * non-empty. Every region is then passed through excludeSequences with the focus rows, and the
     * pieces whose rows lie within the focus rows are shifted by the focus residue length.
     */
    public void moveRegion(SelectedRegion focus, int selectedRow, int start, int selectedPosition) {
        if(!focus.isNonEmpty()) {
            return;
        }
        if(hasDirectedRegion()) {
            if(collapseSingleRegion(start, selectedPosition, selectedRow)) {
                return;
            }
        }
        Interval oldResidues = focus.getResidues();
        int oldMin = oldResidues.getMin();
        int offset = oldResidues.getLength();
        List<SelectedRegion> withOversizedResidues = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectedRegions) {
            withOversizedResidues.addAll(region.excludeSequences(focus.getSequences()));
        }
        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : withOversizedResidues) {
            // Example with focus residues [10,15), so offset 5: [0,8) ends before 10 and stays;
            // [20,30) becomes [25,35); a right-directed [5,12) straddling 10 becomes [5,17), while
            // a left-directed one moves its from end instead. getFrom and getToExclusive are used
            // so that each interval keeps its direction.
            if(focus.getSequences().contains(region.getSequences())) {
                Interval oldInterval = region.getResidues();
                if(oldInterval.getMaxExclusive() <= oldMin) {
                    newRegions.add(region);
                }
                else if(oldInterval.getMin() >= oldMin) {
                    newRegions.add(new SelectedRegion(
                            region.getSequences(),
                            new Interval(oldInterval.getFrom() + offset, oldInterval.getToExclusive() + offset)));
                }
                else if(oldInterval.isDirectedLeft()) {
                    newRegions.add(new SelectedRegion(
                            region.getSequences(),
                            new Interval(oldInterval.getFrom() + offset, oldInterval.getToExclusive())));
                }
                else {
                    newRegions.add(new SelectedRegion(
                            region.getSequences(),
                            new Interval(oldInterval.getFrom(), oldInterval.getToExclusive() + offset)));
                }
            }
            else {
                newRegions.add(region);
            }
        }

        replaceRegions(new ArrayList<SelectedRegion>(newRegions));
    }

    /** If there is a single region with residues [0, start) ending at selectedRow, changes its residues to [0, selectedPosition).
     * @return whether the single region matched
     * */
    private boolean collapseSingleRegion(int start, int selectedPosition, int selectedRow) {
        if(selectedRegions.size() != 1) {
            return false;
        }
        SelectedRegion region = selectedRegions.get(0);
        if(!region.getResidues().equals(new Interval(0, start))) {
            return false;
        }
        Interval newResidues = new Interval(0, selectedPosition);
        Interval sequenceInterval = region.getSequences();
        if(sequenceInterval.getMaxExclusive() == selectedRow && sequenceInterval.getMin() <= 0) {
            List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
            newRegions.add(new SelectedRegion(sequenceInterval, newResidues));
            if(start != selectedPosition) {
                replaceRegions(newRegions);
            }
            return true;
        }
        return false;
    }

    /** replaces the regions held in selection state */
    void translateRegion(SelectedRegion focus, boolean isSelected, int selectedRow, int start, int selectedPosition) {
        // The collapse is tried only when the focus residue length differs from start.
        if (focus.getResidues().getLength() != start && collapseSingleRegion(start, selectedPosition, selectedRow)) {
            return;
        }

        int noOfBases = 0; //0 means do not wrap
        int relativeDragOffset = 0;
        if(isSelected) {
            noOfBases = start;
            relativeDragOffset = selectedPosition;
        }
        if(!focus.isNonEmpty()) {
            return;
        }

        List<SelectedRegion> withOversizedResidues = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectedRegions) {
            withOversizedResidues.addAll(region.excludeSequences(focus.getSequences()));
        }
        Set<SelectedRegion> newRegions = new LinkedHashSet<SelectedRegion>();
        for (SelectedRegion region : withOversizedResidues) {
            if(!focus.getSequences().contains(region.getSequences())) {
                newRegions.add(region);
                continue;
            }
            Interval oldResidues = focus.getResidues();
            List<SelectedRegion> existingRegions = region.excludeResidues(oldResidues);

            // For wrapping, copies of the focus residues shifted by -4 to 4 periods are removed as
            // well; with period 100 and focus [10,15), [-390,-385) through [410,415) are removed.
            if(noOfBases > 0) {
                for(int offset = -4; offset <= 4; offset++) {
                    List<SelectedRegion> temp = new ArrayList<SelectedRegion>();
                    for (SelectedRegion selectedRegion : existingRegions) {
                        temp.addAll(selectedRegion.excludeResidues(oldResidues.offsetBy(noOfBases*offset)));
                    }
                    existingRegions = temp;
                }
            }
            for (SelectedRegion clipped : existingRegions) {
                Interval newInterval = clipped.getResidues();
                // A piece equal to the focus residues, reversed or shifted by whole periods,
                // becomes an empty interval at the focus start, which keeps a placeholder region
                // on those rows.
                if(isShiftedMatch(newInterval, oldResidues, noOfBases)) {
                    int leftOverSelectedPosition = oldResidues.getMin();
                        //the interval we are expected to add might fall off the left of the rows
                        SelectedRegion newRegion = new SelectedRegion(
                            region.getSequences(),
                            new Interval(leftOverSelectedPosition,
                                    leftOverSelectedPosition));
                        newRegions.add(normalizeRegion(newRegion, relativeDragOffset));
                    continue;
                }
                // A piece lying inside the focus residues, shifted or not, is dropped.
                if(containsShifted(oldResidues, newInterval, noOfBases)) {
                    //nothing to do - clicked within region selected by another region
                    continue;
                }
                // Without wrapping, a piece starting after the focus moves left by the focus
                // length: focus [10,15) and piece [20,30) give [15,25). With wrapping, each period
                // that moves the piece's origin changes the shift by one focus length; with period
                // 100 and focus [10,15), a piece starting at 50 moves by -5.
                int dragOffset = 0;
                int length = oldResidues.getLength();
                if(noOfBases > 0) {
                    int origin = newInterval.getMin();
                    while(origin < 0) {
                        origin += noOfBases;
                        dragOffset += length;
                    }
                    while(origin > oldResidues.getMin()) {
                        origin -= noOfBases;
                        dragOffset -= length;
                    }
                }
                else if(newInterval.getMin() > oldResidues.getMin()) {
                    dragOffset = -length;
                }

                clipped = clipped.offsetResidues(dragOffset);
                newRegions.add(normalizeRegion(clipped, relativeDragOffset));
            }
        }
        // Regions on row -1 alone that end after selectedPosition are dropped if they start after
        // it, or are otherwise clipped by clipToRange to 0 through selectedPosition; all other
        // regions pass unchanged.
        List<SelectedRegion> result = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : newRegions) {
            if(region.getSequences().getMin() == -1
                    && region.getSequences().getMaxInclusive() == -1
                    && region.getResidues().getMaxExclusive() > selectedPosition)
            {
                if(region.getResidues().getMin() <= selectedPosition) {
                    result.add(new SelectedRegion(region.getSequences(), region.getResidues().clipToRange(0, selectedPosition)));
                }
            }
            else {
                result.add(region);
            }
        }
        replaceRegions(result);
    }

    /**
     * With a positive period, residues are shifted by whole periods until they start in [0,
     * period): with 100, [-5,0) becomes [95,100) and [230,235) becomes [30,35). A period of zero
     * or less leaves the region unchanged.
     */
    private static SelectedRegion normalizeRegion(SelectedRegion region, int noOfBases) {
        if(noOfBases > 0) {
            while(region.getResidues().getMin() < 0) {
                region = region.offsetResidues(noOfBases);
            }
            while(region.getResidues().getMin() >= noOfBases) {
                region = region.offsetResidues(-noOfBases);
            }
        }
        return region;
    }

    /**
     * True when a equals b or b reversed, directly or, with a positive period, after a shift of -4
     * to 4 periods.
     */
    private static boolean isShiftedMatch(Interval a, Interval b, int noOfBases) {
        if(a.equals(b) || a.equals(b.reverse())) {
            return true;
        }
        if(noOfBases > 0) {
            for(int offset = -4; offset <= 4; offset++) {
                Interval offsetInterval = a.offsetBy(noOfBases*offset);
                if(offsetInterval.equals(b) || offsetInterval.equals(b.reverse())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same shift search as isShiftedMatch, but tests whether the shifted a contains b.
     */
    private static boolean containsShifted(Interval a, Interval b, int noOfBases) {
        if(a.contains(b)) {
           return true;
        }
        if(noOfBases > 0) {
            for(int offset = -4; offset <= 4; offset++) {
                Interval offsetInterval = a.offsetBy(noOfBases*offset);
                if(offsetInterval.contains(b)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return the minimum interval that covers all selected residues.
     */
    public Interval getSelectionBounds() {
        return selectionBounds;
    }

    /**
     * Equivalent to {@link com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState#getSelectionBounds()},
     * if you want a region rather than the interval of residues.
     */
    public SelectedRegion getSelectionRegion() {
        return new SelectedRegion(getRegionSpan(), getSelectionBounds());
    }

    /**
     * Residue intervals that pass the length (the circular length) are split in two before
     * merging: with length 100, [90,110) becomes [90,100) and [0,10). A length of zero or less
     * turns splitting off, and empty intervals are skipped.
     */
    public List<Interval> getMergedIntervals(int length) {
        if(overrideInterval != null) {
            return Collections.singletonList(overrideInterval);
        }
        List<Interval> intervals = new ArrayList<Interval>();
        for (SelectedRegion selected : selectedRegions) {
            Interval modelInterval = selected.getResidues();
            if(modelInterval.getLength() <= 0) {
                continue;
            }
            if(length > 0 && modelInterval.getMaxInclusive() >= length) {
                //split
                intervals.add(new Interval(modelInterval.getMin(), length));
                Interval secondHalf = new Interval(0, modelInterval.getMaxExclusive()-length);
                intervals.add(secondHalf);
            }
            else {
                intervals.add(new Interval(modelInterval.getMin(), modelInterval.getMaxExclusive()));
            }
        }
        return Interval.merge(intervals);
    }

    /**
     * Returns the residue ranges not covered by the selection, between 0 and length. Above 100
     * non-empty regions the single bounds interval stands in for the merged list, and an empty
     * selection makes the whole of [0, length) one gap.
     */
    public List<Interval> getGapIntervals(boolean isCircular, int length) {
        List<Interval> mergedIntervals;
        if(getDirectedRegions().size() > 100) {
            mergedIntervals = Collections.singletonList(getSelectionBounds());
        }
        else {
            mergedIntervals = new ArrayList<Interval>(getMergedIntervals(isCircular ? length : 0));
        }
        if(mergedIntervals.isEmpty()) {
            return Collections.singletonList(new Interval(0, length));
        }


        // Sorting by start, then by length, lets the walk below emit gaps in order.
        GeneralUtilities.sort(mergedIntervals, new Comparator<Interval>(){
            @Override
            public int compare(Interval and, Interval and2) {
                int result = and.getMin() - and2.getMin();
                if(result == 0) {
                    result = and.getLength() - and2.getLength();
                }
                return result;
            }
        });
        List<Interval> result = new ArrayList<Interval>();
        int current_start = 0;
        // For circular sequences the walk starts where the last sorted interval reaches past
        // length, or at 0 when it doesn't.
        if(isCircular) {
            current_start = Math.max(0, mergedIntervals.get(mergedIntervals.size()-1).getMaxExclusive()-length);
        }
        // Example with length 100, not circular, and merged [10,20) and [50,60): the gaps are
        // [0,10), [20,50) and [60,100).
        for (Interval interval : mergedIntervals) {
            if(current_start < interval.getMin()) {
                result.add(new Interval(current_start, interval.getMin()));
            }
            current_start = interval.getMaxExclusive();
        }
        if(current_start < length) {
            result.add(new Interval(current_start, length));
        }
        return result;
    }

    public Interval getRegionSpan() {
       return regionSpan;
    }

    /**
     * Takes the smallest row start and the largest exclusive row end over all regions; with no
     * regions the Interval receives Integer.MAX_VALUE and Integer.MIN_VALUE unchanged.
     */
    private Interval computeRegionSpan() {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (SelectedRegion region : selectedRegions) {
            Interval sequences = region.getSequences();
            if(sequences.getMin() < min) {
                min = sequences.getMin();
            }
            if(sequences.getMaxExclusive() > max) {
                max = sequences.getMaxExclusive();
            }
        }
        return new Interval(min, max);
    }

    /**
     * @return the minimum interval that covers all passed intervals
     * If intervals list is empty, returns new Interval(0, 0)
     */
    public static Interval boundsOf(List<Interval> intervals) {
        Interval max = null;
        for (Interval interval : intervals) {
            if(max == null) {
                max = interval;
            }
            else if(!max.equals(interval) && !max.contains(interval)) {
                max = new Interval(Math.min(max.getMin(), interval.getMin()), Math.max(max.getMaxExclusive(), interval.getMaxExclusive()));
            }
        }
        if(max == null) {
            max = new Interval(0, 0);
        }
        return max;
    }

    /**
     * Residue bounds of the most recent batch only.
     */
    public Interval getLastAddedTrackBounds() {
        return boundsOf(trackIntervalsOf(getLastAddedRegions()));
    }

    /**
     * Row bounds of the most recent batch only.
     */
    public Interval getLastAddedSequenceBounds() {
        return boundsOf(sequenceIntervalsOf(getLastAddedRegions()));
    }


    /**
     * Holds one pseudo-annotation for the last row asked for, plus a separate slot for row -1.
     * Both are cleared by resetAnnotationCache whenever setRegions runs.
     */
    private SequenceAnnotationWrapper cachedAnnotation = null;
    private int cachedPosition = Integer.MIN_VALUE;
    private boolean cachedSpecialValid = false;
    private SequenceAnnotationWrapper cachedSpecialAnnotation = null;

    private void resetAnnotationCache() {
        cachedPosition = Integer.MIN_VALUE;
        cachedSpecialValid = false;
        cachedSpecialAnnotation = null;
        cachedAnnotation = null;
    }

    /**
     * Shared annotation type for the pseudo-annotations that getPositionAnnotation builds from the
     * selection.
     */
    private static final AnnotationType FAKE_STYLE = new AnnotationType("Fake", "Fake", Color.black, false, true, false);

    /**
     * Builds a pinned annotation with one interval per non-empty residue interval on the row and
     * caches it. Over 100 regions it returns null without caching. A row with nothing selected
     * returns null, and that result is cached only for row -1.
     */
    public SequenceAnnotationWrapper getPositionAnnotation(int position) {
        if(position == -1 && cachedSpecialValid) {
            return cachedSpecialAnnotation;
        }
        if(this.cachedPosition == position) {
            return cachedAnnotation;
        }
        boolean contains = false;
        if(selectedRegions.size() > 100) {
            return null;
        }
        for (SelectedRegion selectedRegion : selectedRegions) {
            if(selectedRegion.getSequences().contains(position)) {
                if(selectedRegion.getResidues().getLength() > 0) {
                    contains = true;
                }
            }
        }
        if(!contains) {
            if(position == -1) {
                cachedSpecialValid = true;
                this.cachedSpecialAnnotation = null;
            }
           return null;
        }

        SequenceAnnotation annotation = new SequenceAnnotation(FAKE_STYLE.name, FAKE_STYLE.name);

        for (SelectedRegion selectedRegion : selectedRegions) {
            if(selectedRegion.getSequences().contains(position)) {
                Interval residues = selectedRegion.getResidues();
                if(residues.getLength() > 0) {
                    annotation.addInterval(new SequenceAnnotationInterval(residues));
                }
            }
        }

        SequenceAnnotationWrapper wrapper = new SequenceAnnotationWrapper(annotation, -1, -5, position, null, FAKE_STYLE);
        wrapper.setPinned(true);
        if(position == -1) {
            this.cachedSpecialAnnotation = wrapper;
            cachedSpecialValid = true;
        }
        else {
            this.cachedPosition = position;
            this.cachedAnnotation = wrapper;
        }
        return wrapper;
    }

    /**
     * @param alignmentRow row of the alignment
     * @param from first position to check
     * @param to last position to check (inclusive)
     * @return whether any selected residues in that row overlap the positions
     */
    public boolean hasOverlap(int alignmentRow, int from, int to) {
        if(regionsByPosition != null) {
            IntervalIndex index = regionsByPosition.get(alignmentRow);
            return index != null && index.intersects(new Interval(from, to + 1));
        }
        for (SelectedRegion selectedRegion : selectedRegions) {
            if(selectedRegion.getSequences().contains(alignmentRow)) {
                Interval interval = selectedRegion.getResidues();
                if(interval.getLength() > 0
                        && interval.getMin() <= to
                        && interval.getMaxInclusive() >= from) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * The disabled flag is read before setRegions, which doesn't change it. The annotation list is
     * still empty while setRegions runs its row check.
     */
    public SequenceViewerSelectionState(Element e) throws XMLSerializationException {
        List<SelectedRegion> regions = XMLSerializer.listFromXML(e.getChild(SELECTED_REGIONS_KEY), SelectedRegion.class);

        singleAnnotationDisabled = "true".equals(e.getAttributeValue("disableReturningSingleAnnotation"));
        setRegions(regions);
        List<AnnotationPosition> annotations = new ArrayList<AnnotationPosition>();
        String annotationSequenceNumber = e.getChildText(ANNOTATION_SEQUENCE_KEY);

        if(annotationSequenceNumber != null)  {
            // Integer.parseInt throws NumberFormatException on malformed text; a missing track
            // element gives -1.
            int seqNumber = Integer.parseInt(annotationSequenceNumber);
            int annotationIndex = Integer.parseInt(e.getChildText(ANNOTATION_NUMBER_KEY));
            String trackIndexString = e.getChildText(ANNOTATION_TRACK_KEY);
            int trackIndex = trackIndexString != null ? Integer.parseInt(trackIndexString) : -1;
            AnnotationPosition position = null;
            if(annotationIndex >= 0) {
                position = new AnnotationPosition(seqNumber, trackIndex, annotationIndex);
                assertConsistent();
                if(!isConsistent()) {
                    //inconsistent serialized sequence/annotation data
                    position = null;
                }
            }

            if(position != null) {
                annotations.add(position);
            }
        }
        // Each "annotation" child, as written by toXML, is appended after any annotation read from
        // the older single-annotation elements.
        for (Object o : e.getChildren("annotation")) {
            annotations.add(new AnnotationPosition((Element) o));
        }
        this.selectedAnnotations = annotations;
        rebuildCaches();
    }

    /**
     * Has an effect only when Java assertions are enabled.
     */
    private void assertConsistent() {
        if(!isConsistent()) {
            assert(false) : "Selected annotation is " + getSelectedAnnotation() + " but selected regions=" + selectedRegions;
        }
    }

    /**
     * A reported single annotation needs the row span to be exactly its row; without one the state
     * always counts as consistent.
     */
    private boolean isConsistent() {
        if(getSelectedAnnotation() != null) {
            Interval regionSpan = getRegionSpan();
            if(regionSpan.getLength() != 1 || regionSpan.getMin() != getSelectedAnnotation().getSequenceIndex() ) {
                return false;
            }
        }
        return true;
    }

    public Element toXML() {
        Element e = new Element(XML_ELEMENT_NAME);
        assertConsistent();
        List<SelectedRegion> regions = selectedRegions;
        List<AnnotationPosition> annotations = selectedAnnotations;
        // Above 1000 regions, both the regions and the annotations are written as empty lists.
        if(regions.size() > 1000) {
            regions = Collections.emptyList();
            annotations = Collections.emptyList();
        }

        e.addContent(XMLSerializer.listToXML(SELECTED_REGIONS_KEY, regions));
        if(singleAnnotationDisabled) {
            e.setAttribute("disableReturningSingleAnnotation", "true");
        }
        for (AnnotationPosition position : annotations) {
            e.addContent(position.toElement("annotation"));
        }

        return e;
    }

    /**
     * Reading happens only in the Element constructor, which needs the element at construction
     * time.
     */
    public void fromXML(Element e) throws XMLSerializationException {
        throw new UnsupportedOperationException("use constructor");
    }

    /**
     * setRegions clears both ranges, so this must be called after any region change that they
     * should survive.
     */
    public void setRanges(Interval anchorInterval, Interval overrideInterval) {
        this.anchorInterval = anchorInterval;
        this.overrideInterval = overrideInterval;
    }

    public Interval getAnchorInterval() {
        return anchorInterval;
    }

    public Interval getOverrideInterval() {
        return overrideInterval;
    }

    /**
     * Sums the lengths of the distinct residue intervals, so overlapping but different intervals
     * are counted twice: [0,10), [0,10) and [5,15) give 20.
     */
    public int getCoveredLength() {
        if(overrideInterval != null) {
            return overrideInterval.getLength();
        }
        if(cachedCoveredLength == null) {
            Set<Interval> intervals = new LinkedHashSet<Interval>();
            for (SelectedRegion region : selectedRegions) {
                intervals.add(region.getResidues());
            }
            int length = 0;
            for (Interval interval : intervals) {
                length += interval.getLength();
            }
            cachedCoveredLength = length;
        }
        return cachedCoveredLength;
    }

    /**
     *
     * @param manager To get the type of document (nucleotide vs protein)
     * @return a {@link com.nordedex.geneious.publicapi.plugin.SequenceSelection} representing our [interval, row] pairs
     */
    public SequenceSelection toSequenceSelection(SequenceViewerManager manager) {
        List<SelectedRegion>  copy = copyRegions();
        List<SequenceSelection.SelectionInterval> selections = new ArrayList<SequenceSelection.SelectionInterval>();
        for (SelectedRegion selection : copy) {
            selections.add(new SequenceSelection.SelectionInterval(selection.getResidues(), selection.getSequences(),
                    manager.getSequenceType(), manager.getSelectionDocumentType()));
        }
        return new SequenceSelection(selections);
    }

    /** a copy of the selected regions */
    public List<SelectedRegion> copyRegions() {
        return new ArrayList<SelectedRegion>(selectedRegions);
    }

    /** the cached result of {@link #computeTotalLength()} */
    public int getTotalLength() {
        return totalLength;
    }

    /**
     * Counts rows rather than residues. No regions gives 0; a single region gives its row count;
     * an anchor gives the region count; distinct single-row intervals give their number; otherwise
     * the merged row intervals are summed, so rows [0,2) and [1,4) merge to [0,4) and give 4.
     */
    private int computeTotalLength() {
        if(selectedRegions.size() == 0) {
            return 0;
        }
        if(selectedRegions.size() == 1) {
            return selectedRegions.get(0).getSequences().getLength();
        }
        if(anchorInterval != null) {
            return selectedRegions.size();
        }
        Set<Interval> residues = new LinkedHashSet<Interval>();
        for (SelectedRegion selectedRegion : selectedRegions) {
            residues.add(selectedRegion.getSequences());
        }
        if(allSingleBases(residues)) {
            return residues.size();
        }

        List<Interval> squashedResidues = Interval.merge(new ArrayList<Interval>(residues));
        int length = 0;
        for (Interval squashedResidue : squashedResidues) {
            length += squashedResidue.getLength();
        }
        return length;
    }


    /**
     * An empty set gives true; computeTotalLength calls this only with two or more regions.
     */
    private static boolean allSingleBases(Set<Interval> residues) {
        for (Interval residue : residues) {
            if(residue.getLength() != 1) {
                return false;
            }
        }
        return true;
    }
}
