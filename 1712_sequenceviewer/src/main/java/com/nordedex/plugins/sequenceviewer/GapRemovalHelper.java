/*
 * Maps between the gapped coordinates of a reference sequence and the coordinates left after its
 * gap columns are removed, and builds gap-free copies of documents. The constructor scans the
 * reference once. If the reference has no '-', all state stays null, hasGaps is false, and each
 * conversion method returns its input unchanged. Otherwise it records the reference's residue runs
 * as intervals, prepares extraction options over them, and builds a SequenceGapInformation that
 * the region, annotation and track methods delegate to. excludeGaps can also add "Excluded Region"
 * annotations showing where another sequence has residues in the removed columns.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles gap removal relative to a reference sequence.
 * <p/>
 * This handles all gap-based modifications to (as well as extraction from) documents and data.
 */
public class GapRemovalHelper {

    /**
     * The intervals of all the ungapped regions in the reference sequence.
     */
    private final List<Interval> intervals;
    /**
     * Built from the residue intervals. Its override name is set anew on each excludeGaps call, so
     * that value carries over between calls.
     */
    private final SequenceExtractionUtilities.ExtractionOptions extractionOptions;
    private final SequenceGapInformation gapInformation;

    /**
     * @param referenceSequence the reference sequence for which gaps are being removed. If this is null or contains no
     *                          gaps, {@link #hasGaps()} will be false.
     */
    public GapRemovalHelper(SequenceCharSequence referenceSequence) {
        if(referenceSequence == null || !CharSequenceUtilities.contains(referenceSequence, '-')) {
            this.intervals = null;
            this.extractionOptions = null;
            this.gapInformation = null;
            return;
        }

        this.intervals = findGapIntervals(referenceSequence);
        this.extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals.toArray(new Interval[intervals.size()]));
        // Gap removal is turned off so that extraction keeps exactly the chosen columns, including
        // any gaps the document itself has in them.
        this.extractionOptions.setRemoveGaps(false);
        this.gapInformation = new SequenceGapInformation(referenceSequence);
    }

    public boolean hasGaps() {
        return intervals != null;
    }

    public int getIntervalCount() {
        return intervals != null ? intervals.size() : 0;
    }

    /**
     * Despite its name, this returns the runs of non-gap characters as intervals with exclusive
     * ends, in full gapped coordinates, because counting starts at the leading gap length. Leading
     * gaps 2 and internal "AC-GT" give [2,4) and [5,7).
     */
    private static List<Interval> findGapIntervals(SequenceCharSequence referenceSequence) {
        List<Interval> intervals = new ArrayList<Interval>();
        int currentIndex = referenceSequence.getLeadingGapsLength();
        CharSequence sequence = referenceSequence.getInternalCharSequence();
        int startIndex = -1;
        for(int i = 0; i < sequence.length(); i++) {
            boolean isGap = sequence.charAt(i) == '-';
            if(isGap) {
                //if we were already counting the length of an ungapped sequence, add the interval to list
                if(startIndex >= 0) {
                    Interval interval = new Interval(startIndex, currentIndex);
                    intervals.add(interval);
                }
                startIndex = -1;
            }
            else if(startIndex < 0) {
                startIndex = currentIndex;
            }
            currentIndex++;
        }
        // Closes a run that reaches the end of the internal sequence.
        if(startIndex >= 0) {
            Interval interval = new Interval(startIndex, currentIndex);
            intervals.add(interval);
        }
        return intervals;
    }

    /**
     * Returns the document unchanged without gaps. Otherwise, when a correct sequence string is
     * not needed, the library's gap removal is used. When it is needed, only the reference's
     * residue columns are extracted and the excluded-region annotations are added.
     */
    public SequenceDocument excludeGaps(SequenceDocument document, boolean includeGapsInSequenceString) {
        if(intervals == null) return document;
        //this is quick if we don't need correct sequence string...
        if(includeGapsInSequenceString) {
            return SequenceExtractionUtilities.removeGaps(document, false);
        }
        else {
            // Keeps the source document's name on the extracted copy.
            extractionOptions.setOverrideName(document.getName());
            DefaultSequenceDocument extractedSequence = SequenceExtractionUtilities.extractIntervals(document, extractionOptions);
            for(SequenceAnnotation annotation : createExcludedAnnotations(document)) {
                extractedSequence.addSequenceAnnotation(annotation);
            }
            return extractedSequence;
        }
    }

    /**
     * Walks the intervals.size() + 1 stretches before, between and after the reference's residue
     * runs. gappedIndex counts the columns kept so far, so each annotation lands where that
     * stretch was cut out of the extracted sequence. With runs [2,4) and [5,7) and length 9, the
     * stretches are [0,2), [4,5) and [7,9), placed at 0, 2 and 4.
     */
    private List<SequenceAnnotation> createExcludedAnnotations(SequenceDocument document) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        SequenceCharSequence charSequence = document.getCharSequence();
        int gappedIndex = 0;
        for(int ungappedRegionIndex = 0; ungappedRegionIndex <= intervals.size(); ungappedRegionIndex++) {
            int start = ungappedRegionIndex > 0 ? intervals.get(ungappedRegionIndex - 1).getMaxExclusive() : 0;
            int end = ungappedRegionIndex < intervals.size() ? intervals.get(ungappedRegionIndex).getMin() : charSequence.length();
            if(containsResidue(charSequence, start, end)) {
                SequenceAnnotation annotation = createExcludedAnnotation(gappedIndex, charSequence.subSequence(start, end));
                annotations.add(annotation);
            }
            if(ungappedRegionIndex < intervals.size()) {
                gappedIndex += intervals.get(ungappedRegionIndex).getLength();
            }
        }
        return annotations;
    }

    /**
     * The name is the removed residues in upper case. The interval starts one past its end, so it
     * covers no residue and marks the boundary after gappedIndex kept residues.
     */
    static SequenceAnnotation createExcludedAnnotation(int gappedIndex, CharSequence excludedRegion) {
        String name = SequenceUtilities.removeGaps(excludedRegion).toString().toUpperCase();
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(gappedIndex + 1, gappedIndex, SequenceAnnotationInterval.Direction.none);
        return new SequenceAnnotation(name, "Excluded Region", interval);
    }

    /**
     * Stretches made only of gaps produce no annotation.
     */
    private static boolean containsResidue(CharSequence charSequence, int start, int end) {
        for(int i = start; i < end; i++) {
            if(charSequence.charAt(i) != '-') {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the internal list itself, or null when the reference has no gaps.
     */
    public List<Interval> getIntervals() {
        return intervals;
    }

    /**
     * Converts each region in turn. Without gap information the same list instance is returned.
     */
    public List<SelectedRegion> toUngappedRegions(List<SelectedRegion> regions) {
        if(gapInformation == null) return regions;
        List<SelectedRegion> ungappedRegions = new ArrayList<SelectedRegion>(regions.size());
        for(SelectedRegion region : regions) {
            ungappedRegions.add(toUngappedRegion(region));
        }
        return ungappedRegions;
    }

    public List<SelectedRegion> toGappedRegions(List<SelectedRegion> regions) {
        if(gapInformation == null) return regions;
        List<SelectedRegion> gappedRegions = new ArrayList<SelectedRegion>(regions.size());
        for(SelectedRegion region : regions) {
            gappedRegions.add(toGappedRegion(region));
        }
        return gappedRegions;
    }

    /**
     * Shrinks a selection onto the residues inside it. For a forward interval the start snaps to
     * the next residue and the end to the previous one, and the +1 turns the inclusive end
     * exclusive again; a leftward interval is snapped the mirror way. The result is clipped to [0,
     * ungapped length].
     */
    public SelectedRegion toUngappedRegion(SelectedRegion region) {
        if(gapInformation == null) return region;
        Interval originalInterval = region.getInterval();

        Interval ungappedInterval;
        if(originalInterval.isDirectedLeft()) {
            ungappedInterval = new Interval(
                    gapInformation.getUngappedIndexOfThisOrPreviousResidue(originalInterval.getFrom()),
                    gapInformation.getUngappedIndexOfThisOrNextResidue(originalInterval.getToInclusive()) - 1);
        }
        else {
            ungappedInterval = new Interval(
                    gapInformation.getUngappedIndexOfThisOrNextResidue(originalInterval.getFrom()),
                    gapInformation.getUngappedIndexOfThisOrPreviousResidue(originalInterval.getToInclusive()) + 1);
        }
        ungappedInterval = ungappedInterval.clipToRange(0, gapInformation.getUngappedSequenceLength());
        return new SelectedRegion(region.getSequence(), ungappedInterval);
    }

    /**
     * Maps each end to its gapped index, adding 1 so that forward ends are exclusive. A
     * zero-length caret equal to the ungapped length has no residue of its own, so it goes just
     * after the last residue: with length 5, caret 5 becomes the gapped index of residue 4 plus 1.
     */
    public SelectedRegion toGappedRegion(SelectedRegion region) {
        if(gapInformation == null) return region;
        Interval originalInterval = region.getInterval();

        Interval gappedInterval;
        if(originalInterval.isDirectedLeft()) {
            gappedInterval = new Interval(
                    gapInformation.getGappedIndex(originalInterval.getFrom()),
                    gapInformation.getGappedIndex(originalInterval.getToInclusive()) - 1);
        }
        else if(originalInterval.getLength() == 0) {
            int index = originalInterval.getFrom();
            if(index > 0 && (index == gapInformation.getUngappedSequenceLength())) {
                //we want the index immediately after the last residue of a 0 length selection at the end of the sequence
                gappedInterval = new Interval(gapInformation.getGappedIndex(index - 1) + 1, gapInformation.getGappedIndex(index - 1) + 1);
            }
            else {
                gappedInterval = new Interval(gapInformation.getGappedIndex(index), gapInformation.getGappedIndex(index));
            }
        }
        else {
            gappedInterval = new Interval(
                        gapInformation.getGappedIndex(originalInterval.getFrom()),
                        gapInformation.getGappedIndex(originalInterval.getToInclusive()) + 1);
        }
        return new SelectedRegion(region.getSequence(), gappedInterval);
    }

    public List<SequenceAnnotation> adjustAnnotations(List<SequenceAnnotation> annotations) {
        if(!hasGaps()) return annotations;
        return gapInformation.adjustAnnotationsForGapRemoval(annotations);
    }

    /**
     * A null manager passes through unchanged, as does any manager when the reference has no gaps.
     */
    public SequenceTrack.Manager applyToManager(SequenceTrack.Manager manager) {
        if(!hasGaps() || manager == null) return manager;
        return manager.createGapRemovingManager(null, gapInformation, false, null);
    }
}
