/*
 * Maps between a gapped sequence and its form with only residues. The constructor scans the
 * character sequence once and records the runs of non-'-' characters as intervals, then builds
 * extraction options and a SequenceGapInformation from it. When the sequence is null or has no
 * '-', all three fields stay null and every public method returns its input unchanged.
 * extractUngapped cuts those runs out of a document and re-adds any residues lying outside them as
 * zero-width annotations. The annotation methods convert region coordinates in either direction
 * through the stored gap information.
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

import java.util.ArrayList;
import java.util.List;

import unnamed.SequenceRegion;

public class GapRemover {
    /**
     * Runs of non-'-' characters found by findGapIntervals; null means the sequence had no '-', so
     * nothing needs removing.
     */
    private final List<Interval> intervals;
    private final SequenceExtractionUtilities.ExtractionOptions extractionOptions;
    private final SequenceGapInformation gapInformation;

    public GapRemover(SequenceCharSequence charSequence) {
        if(charSequence == null || !CharSequenceUtilities.contains(charSequence, '-')) {
            intervals = null;
            extractionOptions = null;
            gapInformation = null;
            return;
        }
        intervals = findGapIntervals(charSequence);
        extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals.toArray(new Interval[intervals.size()]));
        extractionOptions.setRemoveGaps(false);
        gapInformation = new SequenceGapInformation(charSequence);
    }

    public boolean hasGaps() {
        return intervals != null;
    }

    public int getIntervalCount() {
        return intervals != null ? intervals.size() : 0;
    }

    /**
     * Collects maximal runs of characters other than '-' from the internal sequence. Each run is
     * shifted by the leading gap length, so the intervals use positions in the full gapped
     * sequence. For internal text AC--G with 2 leading gaps, the runs are (2, 4) and (6, 7), where
     * the second value is one past the run's last position.
     */
    private static List<Interval> findGapIntervals(SequenceCharSequence char_sequence) {
        List<Interval> gaps = new ArrayList<Interval>();
        int leadingGapsLength = char_sequence.getLeadingGapsLength();
        CharSequence seq = char_sequence.getInternalCharSequence();

        int gapStart = -1;
        for(int i = 0; i< seq.length(); i++) {
            final boolean aGap = seq.charAt(i) == '-';
            if(aGap) {
                if(gapStart >= 0) {
                    gaps.add(new Interval(gapStart, i + leadingGapsLength));
                    gapStart = -1;
                }
            }
            else {
                if(gapStart < 0) {
                    gapStart = i + leadingGapsLength;
                }
            }
        }
        // A run that reaches the end of the internal sequence has no closing '-', so it is closed
        // here.
        if(gapStart >= 0) {
            gaps.add(new Interval(gapStart, seq.length() + leadingGapsLength));
        }
        return gaps;
    }

    public SequenceDocument extractUngapped(SequenceDocument gappedSequence) {
        if(intervals == null) {
            return gappedSequence;
        }
        // The options object is shared across calls, so the name is overwritten before each
        // extraction.
        extractionOptions.setOverrideName(gappedSequence.getName());
        DefaultSequenceDocument doc = SequenceExtractionUtilities.extractIntervals(gappedSequence, extractionOptions);
        for(SequenceAnnotation excluded : getExcludedAnnotations(gappedSequence)) {
            doc.addSequenceAnnotation(excluded);
        }
        return doc;
    }

    /**
     * Walks the stretches outside the kept runs: before the first run, between each pair and after
     * the last, which gives intervals.size()+1 stretches. Any stretch of the given document that
     * contains a residue becomes an annotation, placed at the count of kept residues before it.
     * With runs (2, 4) and (6, 7), the stretches are [0,2) at position 0, [4,6) at position 2 and
     * [7,length) at position 3.
     */
    private List<SequenceAnnotation> getExcludedAnnotations(SequenceDocument gappedSequence) {
        List<SequenceAnnotation> excluded = new ArrayList<SequenceAnnotation>();
        SequenceCharSequence charSequence = gappedSequence.getCharSequence();
        int ungappedPosition = 0;
        for(int i=0; i <= intervals.size(); i++) {
            int lastExclusiveToRemove = i > 0 ? intervals.get(i-1).getMaxExclusive() : 0;

            int firstInclusiveToRemove = i < intervals.size() ? intervals.get(i).getMin() : charSequence.length();
            if(hasResidues(charSequence, lastExclusiveToRemove, firstInclusiveToRemove)) {
                excluded.add(createExcludedAnnotation(ungappedPosition, charSequence.subSequence(lastExclusiveToRemove, firstInclusiveToRemove)));
            }
            // The last stretch has no run after it, so the position stops growing there.
            if(i < intervals.size()) {
                ungappedPosition += intervals.get(i).getLength();
            }
        }
        return excluded;
    }

    /**
     * The annotation is named after the removed residues, with gaps stripped and letters
     * uppercased. Its interval starts one past its end and has no direction, so it covers no
     * residue; for ungappedPosition 2 the interval is (3, 2).
     */
    static SequenceAnnotation createExcludedAnnotation(int ungappedPosition, CharSequence charSequence) {
        String removed = SequenceUtilities.removeGaps(charSequence).toString();
        removed = removed.toUpperCase();
        return new SequenceAnnotation(removed, "Excluded Region", new SequenceAnnotationInterval(
                ungappedPosition + 1, ungappedPosition, SequenceAnnotationInterval.Direction.none));
    }

    /**
     * An empty range, where min_inclusive is not below max_exclusive, returns false.
     */
    private static boolean hasResidues(CharSequence charSequence, int min_inclusive, int max_exclusive) {
        for(int pos = min_inclusive; pos < max_exclusive; pos++) {
            if(charSequence.charAt(pos) != '-') {
                return true;
            }
        }
        return false;
    }

    /**
     * With no gap information, the same list instance is returned rather than a copy.
     */
    public List<SequenceRegion> toUngappedAnnotations(List<SequenceRegion> gapped) {
        if(gapInformation == null) {
            return gapped;
        }
        List<SequenceRegion> ungapped = new ArrayList<SequenceRegion>(gapped.size());
        for(SequenceRegion annotation : gapped) {
            ungapped.add(toUngappedAnnotation(annotation));
        }
        return ungapped;
    }

    public List<SequenceRegion> toGappedAnnotations(List<SequenceRegion> ungapped) {
        if(gapInformation == null) {
            return ungapped;
        }
        List<SequenceRegion> gapped = new ArrayList<SequenceRegion>(ungapped.size());
        for(SequenceRegion annotation : ungapped) {
            gapped.add(toGappedAnnotation(annotation));
        }
        return gapped;
    }

    /**
     *
     * @param gapped region with positions relative to the gapped sequence
     * @return region with positions relative to the ungapped sequence
     */
    public SequenceRegion toUngappedAnnotation(SequenceRegion gapped) {
        if(gapInformation == null) {
            return gapped;
        }
        Interval interval = gapped.getInterval();
        Interval newInterval;
        // In a left-directed interval the start is the higher position. So the start is pulled
        // back to this or the previous residue and the end pushed forward to this or the next, and
        // -1 gives the exclusive end in that direction. The other branch mirrors this with +1.
        // Either way, ends that sit on gaps move inward onto the residues the region covers.
        if(interval.isDirectedLeft()) {
            newInterval = new Interval(
                    gapInformation.getUngappedIndexOfThisOrPreviousResidue(interval.getFrom()),
                    gapInformation.getUngappedIndexOfThisOrNextResidue(interval.getToInclusive()) - 1
            );
        } else {
            newInterval = new Interval(
                    gapInformation.getUngappedIndexOfThisOrNextResidue(interval.getFrom()),
                    gapInformation.getUngappedIndexOfThisOrPreviousResidue(interval.getToInclusive()) + 1
            );
        }
        return new SequenceRegion(gapped.getSource(), newInterval);
    }

    /**
     *
     * @param ungappedAnnotation annotation with positions relative to the ungapped sequence
     * @return annotation with positions relative to the gapped sequence
     */
    public SequenceRegion toGappedAnnotation(SequenceRegion ungappedAnnotation) {
        if(gapInformation == null) {
            return ungappedAnnotation;
        }
        Interval interval = ungappedAnnotation.getInterval();
        Interval newInterval;
        if(interval.isDirectedLeft()) {
            newInterval = new Interval(
                    gapInformation.getGappedIndex(interval.getFrom()),
                    gapInformation.getGappedIndex(interval.getToInclusive()) - 1
            );
        } else {
            // A zero-length interval marks a point between residues rather than a residue, so it
            // maps to a single gapped position.
            if(interval.getLength() == 0) {
                int pos = interval.getFrom();
                // A point just after the last residue has no residue of its own to look up, so it
                // is placed one past the gapped index of the last residue. With 5 residues and pos
                // 5, it lands at getGappedIndex(4) + 1.
                if(pos > 0 && pos == gapInformation.getUngappedSequenceLength()) {
                    newInterval = new Interval(
                            gapInformation.getGappedIndex(pos - 1) + 1,
                            gapInformation.getGappedIndex(pos - 1) + 1
                    );
                } else {
                    newInterval = new Interval(
                            gapInformation.getGappedIndex(pos),
                            gapInformation.getGappedIndex(pos)
                    );
                }
            } else {
                newInterval = new Interval(
                        gapInformation.getGappedIndex(interval.getFrom()),
                        gapInformation.getGappedIndex(interval.getToInclusive()) + 1
                );
            }
        }
        return new SequenceRegion(ungappedAnnotation.getSource(), newInterval);
    }
}
