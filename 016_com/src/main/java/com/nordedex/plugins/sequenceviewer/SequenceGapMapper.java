/*
 * Maps positions, selections and annotations between a sequence's gapped (aligned) coordinates and
 * its ungapped coordinates. The constructor looks for '-' once; if there is none, all three fields
 * stay null and every public method returns its input unchanged. Otherwise findNonGapIntervals
 * finds the runs of residues, which drive both extractUngappedDocument (through extraction options
 * that keep only those runs) and buildExcludedAnnotations. SequenceGapInformation does the index
 * conversions behind the region and annotation methods.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for dealing with offsets between ungapped and gapped (aligned) representations of a
 * sequence.
 */
public class SequenceGapMapper {
    /**
     * Runs of consecutive non-gap characters in full-sequence positions, in order, each from its
     * first residue to the position just past its last; null when the sequence has no gaps.
     */
    private final List<Interval> intervals;
    private final SequenceExtractionUtilities.ExtractionOptions extractionOptions;
    private final SequenceGapInformation gapInformation;

    public SequenceGapMapper(SequenceCharSequence sequence) {
        // A null sequence is treated as gapless, so all mapping state stays null.
        if(sequence != null && CharSequenceUtilities.contains(sequence, '-')) {
            this.intervals = findNonGapIntervals(sequence);
            this.extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals.toArray(new Interval[intervals.size()]));
            // The intervals already contain only non-gap characters, so the extraction is not
            // asked to remove gaps as well.
            this.extractionOptions.setRemoveGaps(false);
            gapInformation = new SequenceGapInformation(sequence);
        }
        else {
            this.intervals = null;
            this.extractionOptions = null;
            this.gapInformation = null;
        }
    }

    public boolean hasGaps() {
        return intervals != null;
    }

    private static List<Interval> findNonGapIntervals(SequenceCharSequence sequence) {
        List<Interval> intervals = new ArrayList<Interval>();
        // Counting starts after the leading gaps, so the internal characters are indexed in
        // full-sequence positions; -1 in currentIntervalStart means no run is open. Example: 2
        // leading gaps with internal "AC-G" gives the runs [2,4) and [5,6).
        int gapLengthOffset = sequence.getLeadingGapsLength();
        int currentIntervalStart = -1;

        CharSequence chars = sequence.getInternalCharSequence();

        for(int i = 0; i < chars.length(); i++) {
            boolean gap = chars.charAt(i) == '-';
            if(gap) {
                if(currentIntervalStart >= 0) {
                    intervals.add(new Interval(currentIntervalStart, gapLengthOffset));
                }
                currentIntervalStart = -1;
            }
            else if(currentIntervalStart < 0) {
                currentIntervalStart = gapLengthOffset;
            }
            gapLengthOffset++;
        }

        // Closes a run that reaches the last internal character, which no following gap would
        // otherwise close.
        if(currentIntervalStart >= 0) {
            intervals.add(new Interval(currentIntervalStart, gapLengthOffset));
        }


        return intervals;
    }
    
    /**
     * Returns the input document itself when it is gapless; otherwise it returns a new document
     * built from just the residue runs, named after the input, plus the annotations that
     * buildExcludedAnnotations makes.
     */
    public SequenceDocument extractUngappedDocument(SequenceDocument sequence) {
        if(intervals == null) {
            return sequence;
        }
        // The extraction options are shared across calls, so the override name has to be set on
        // every call before extracting.
        extractionOptions.setOverrideName(sequence.getName());
        DefaultSequenceDocument ungapped = SequenceExtractionUtilities.extractIntervals(sequence, extractionOptions);
        // Add annotations for regions that are excluded due to being entirely gaps
        for (SequenceAnnotation sequenceAnnotation : buildExcludedAnnotations(sequence)) {
            ungapped.addSequenceAnnotation(sequenceAnnotation);
        }
        return ungapped;
    }

    /**
     * Builds annotations for all the segments of the sequence that are excluded from the ungapped shown sequence.
     * The segments are those that are entirely composed of gaps
     *
     * @param sequence The sequence to build the annotations for
     * @return A list of annotations for all the segments that are present in the original sequence that are no longer present in the new ungapped sequence.
     */
    private List<SequenceAnnotation> buildExcludedAnnotations(SequenceDocument sequence) {
        final List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        SequenceCharSequence sequenceCharSequence = sequence.getCharSequence();
        // Where the current segment falls in the ungapped output, namely the total length of all
        // runs before it. Example: for runs [2,4) and [5,6) in a sequence of length 8, the
        // segments [0,2), [4,5) and [6,8) get offsets 0, 2 and 3.
        int startOutputOffset = 0;
        // should iterate one more time than there are intervals due to doing the segments "between" the interval
        // (where an index of 0 is "before/at the beginning")
        for(int intervalIndex = 0; intervalIndex <= intervals.size(); intervalIndex++) {
            int segmentStart;
            if(intervalIndex > 0) {
                segmentStart = intervals.get(intervalIndex - 1).getMaxExclusive();
            } else {  // we are before interval 0
                segmentStart = 0;
            }
            int segmentEnd;
            if(intervalIndex < intervals.size()) {
                segmentEnd = intervals.get(intervalIndex).getMin();
            } else {  // we are after all the intervals, so to the end of the document
                segmentEnd = sequenceCharSequence.length();
            }
            // Only a segment holding at least one non-gap character of the document passed in gets
            // an annotation; an empty segment or one made only of gaps adds nothing.
            if(hasNonGapBetween(sequenceCharSequence, segmentStart, segmentEnd)) {
                CharSequence segmentCharSequence = sequenceCharSequence.subSequence(segmentStart, segmentEnd);
                result.add(createExcludedRegionAnnotation(startOutputOffset, segmentCharSequence));
            }
            // The final pass covers the tail after the last run, so there is no run length to add.
            if(intervalIndex < intervals.size()) {   // there is no interval after the last segment
                startOutputOffset += intervals.get(intervalIndex).getLength();
            }
        }
        return result;
    }

    /**
     * Names the annotation after the segment's characters with gaps removed and upper-cased. Its
     * interval goes from startOutputOffset + 1 to startOutputOffset with no direction, so offset 2
     * gives the pair (3, 2).
     */
    static SequenceAnnotation createExcludedRegionAnnotation(int startOutputOffset, CharSequence segmentCharSequence) {
        String excludedRegionDescription = SequenceUtilities.removeGaps(segmentCharSequence).toString().toUpperCase();
        return new SequenceAnnotation(excludedRegionDescription, "Excluded Region", new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(startOutputOffset + 1, startOutputOffset, SequenceAnnotationInterval.Direction.none)});
    }

    /**
     * Scans from start inclusive to end exclusive; an empty range returns false.
     */
    private static boolean hasNonGapBetween(CharSequence sequence, int start, int end) {
        for (int i = start; i < end; i++) {
            if (sequence.charAt(i) != '-') {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the same list object when gapless; otherwise builds a new list, converting each
     * element in order.
     */
    public List<SelectedRegion> toUngappedRegions(List<SelectedRegion> regions) {
        if(gapInformation == null) {
            return regions;
        }
        List<SelectedRegion> ungappedRegions = new ArrayList<SelectedRegion>(regions.size());
        for (SelectedRegion region : regions) {
            ungappedRegions.add(toUngappedRegion(region));
        }
        return ungappedRegions;
    }

    public List<SelectedRegion> toGappedRegions(List<SelectedRegion> regions) {
        if(gapInformation == null) {
            return regions;
        }
        List<SelectedRegion> gappedRegions = new ArrayList<SelectedRegion>(regions.size());
        for (SelectedRegion region : regions) {
            gappedRegions.add(toGappedRegion(region));
        }
        return gappedRegions;
    }

    /**
     * For a rightward selection the start uses getUngappedIndexOfThisOrNextResidue and the
     * inclusive end uses getUngappedIndexOfThisOrPreviousResidue plus one to give an exclusive
     * end. A leftward selection runs the other way, so it swaps the two lookups and subtracts one
     * instead.
     */
    public SelectedRegion toUngappedRegion(SelectedRegion region) {
        if(gapInformation == null) {
            return region;
        }
        
        Interval previousIntervalOnGappedCoordinates = region.getSelectedResidues();

        final Interval newInterval;
        if(previousIntervalOnGappedCoordinates.isDirectedLeft()) {
            newInterval = new Interval(
                    gapInformation.getUngappedIndexOfThisOrPreviousResidue(previousIntervalOnGappedCoordinates.getFrom()),
                    gapInformation.getUngappedIndexOfThisOrNextResidue(previousIntervalOnGappedCoordinates.getToInclusive()) - 1
            );
        }
        else {
            newInterval = new Interval(
                    gapInformation.getUngappedIndexOfThisOrNextResidue(previousIntervalOnGappedCoordinates.getFrom()),
                    gapInformation.getUngappedIndexOfThisOrPreviousResidue(previousIntervalOnGappedCoordinates.getToInclusive()) + 1
            );
        }
        return new SelectedRegion(region.getSelectedSequences(), newInterval);
    }
    
    /**
     * Mirrors toUngappedRegion by mapping each ungapped end through getGappedIndex. Leftward
     * selections subtract one from the mapped inclusive end, while point selections and ordinary
     * rightward selections are handled separately below.
     */
    public SelectedRegion toGappedRegion(SelectedRegion region) {
        if(gapInformation == null) {
            return region;
        }

        Interval previousIntervalOnUngappedCoordinates = region.getSelectedResidues();

        final Interval newInterval;
        if(previousIntervalOnUngappedCoordinates.isDirectedLeft()) {
            newInterval = new Interval(
                    gapInformation.getGappedIndex(previousIntervalOnUngappedCoordinates.getFrom()),
                    gapInformation.getGappedIndex(previousIntervalOnUngappedCoordinates.getToInclusive()) - 1
            );
        }
        else if(previousIntervalOnUngappedCoordinates.getLength() == 0) {
            //This will be a point selection
            int point = previousIntervalOnUngappedCoordinates.getFrom();
            // A point selection at the end of the sequence is placed just after the last residue
            boolean isPointSelectionAtEndOfSequence = point > 0 && point == gapInformation.getUngappedSequenceLength();
            if(isPointSelectionAtEndOfSequence){
               // There is no residue at index point here, so the last residue (point - 1) is
               // mapped instead and one is added. Example: with ungapped length 3, point 3 goes
               // just after the gapped position of residue 2.
               newInterval = new Interval(gapInformation.getGappedIndex(point - 1) + 1, gapInformation.getGappedIndex(point - 1) + 1);
            }
            else {
               newInterval = new Interval(gapInformation.getGappedIndex(point), gapInformation.getGappedIndex(point));

            }
        }
        else {
            // The inclusive end is mapped and then one is added, so any gaps between the selected
            // residues stay inside the gapped selection.
            newInterval = new Interval(
                    gapInformation.getGappedIndex(previousIntervalOnUngappedCoordinates.getFrom()),
                    gapInformation.getGappedIndex(previousIntervalOnUngappedCoordinates.getToInclusive()) + 1
            );
        }
        return new SelectedRegion(region.getSelectedSequences(), newInterval);
    }

    /**
     * Adjusts the annotations for removal of gaps.
     *
     * @param annotations The annotations from the original sequence
     * @return annotations adjusted for the removal of gaps
     */
    public List<SequenceAnnotation> adjustAnnotations(List<SequenceAnnotation> annotations) {
        // With no gaps, the caller gets its own list back.
        if(!hasGaps()) {
            return annotations;
        }
        return gapInformation.adjustAnnotationsForGapRemoval(annotations);
    }
}
