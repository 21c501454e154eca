/*
 * CodonFrame holds two lengths used for codon reading-frame offsets: the whole sequence's base
 * count ("D") and the count of non-gap bases in the selection ("C"). A value of -1 in either means
 * unknown. The factories measure these from the viewer's selection and wrap intervals around the
 * origin on circular sequences. The package-private queries report whether a length is shorter
 * than one codon and the offset (length - firstBase) mod 3; together these decide needsShift, and
 * describe renders the selected base count.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.frame;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.List;

public class CodonFrame {
    /**
     * Both lengths are -1, so offsets are 0, neither side counts as short, needsShift is false and
     * describe gives an empty string.
     */
    static final CodonFrame NONE = new CodonFrame(-1, -1);
    private final int sequenceLength;
    private final int unmatchedBases;

    public CodonFrame(int sequenceLength, int unmatchedBases) {
        this.unmatchedBases = unmatchedBases;
        this.sequenceLength = sequenceLength;
    }

    /**
     * Example: 10 unmatched bases with firstBase 1 gives (10-1)%3 = 0, so no shift is needed
     * unless the length is under 3. Java's % keeps the dividend's sign, so a firstBase past the
     * length gives a negative, non-zero offset.
     */
    boolean needsShift(boolean forD, int firstBase) {
        return isShortFor(forD) || offsetFor(forD, firstBase) != 0;
    }
    
    int offsetOf(boolean forD, int firstBase) {
        return offsetFor(forD, firstBase);
    }

    boolean isShortD() {
        return sequenceLength != -1 && sequenceLength < 3;
    }

    boolean isShortC() {
        return unmatchedBases != -1 && unmatchedBases < 3;
    }

    private int offsetFor(boolean forD, int firstBase) {
        return forD ? offsetForD(firstBase) : offsetForC(firstBase);
    }

    private boolean isShortFor(boolean forD) {
        return forD ? isShortD() : isShortC();
    }

    private int offsetForD(int baseNumber) {
        return frameShift(sequenceLength, baseNumber);
    }

    private int offsetForC(int baseNumber) {
        return frameShift(unmatchedBases, baseNumber);
    }

    /**
     * An unknown length (-1) yields offset 0. Example: length 10, firstBase 0 gives 1.
     */
    private static int frameShift(int length, int firstBase) {
        if (length == -1) {
            return 0;
        } else {
            return (length - firstBase) % 3;
        }
    }

    /**
     * Example: 2 unmatched bases give "(too short)" and 45 give "(45 bases)".
     */
    String describe() {
        if (unmatchedBases == -1) {
            return "";
        } else if (isShortC()) {
            return "(too short)";
        } else {
            return "(" + unmatchedBases + " bases)";
        }
    }

    /**
     * A single-sequence selection is measured interval by interval, except that the consensus row
     * (index -1) gives NONE while the consensus is hidden. No selection on a one-sequence viewer
     * gives the whole length, counting gaps, with 0 unmatched bases. Every other case gives NONE.
     */
    public static CodonFrame fromSelection(SequenceViewerManager viewer, SelectedRegions selectedRegions) {
        if (selectedRegions.hasSingleSequenceSelection()) {
            SelectedRegions.SequenceSelection byDocuments = selectedRegions.getSingleSequenceSelection();
            List<Interval> intervals = byDocuments.getIntervals();
            int sequenceIndex = byDocuments.getSequenceIndex();

            // -1 stands for the consensus sequence
            if (sequenceIndex == -1 && !viewer.consensusBuilder.isConsensusShown()) {
                return NONE;
            }

            return fromIntervals(viewer, intervals, sequenceIndex);
        } else if (selectedRegions.isEmpty() && viewer.getSequenceCount() == 1) {
            return new CodonFrame(viewer.residues.getCharSequence(0).length(), 0);
        } else {
            return NONE;
        }
    }

    /**
     * Sums the non-gap characters inside each interval. An empty sequence is detected only inside
     * the loop, so an empty interval list returns a frame with 0 unmatched bases.
     */
    public static CodonFrame fromIntervals(SequenceViewerManager viewer, List<Interval> intervals, int sequenceIndex) {
        int unmatchedBases = 0;
        SequenceCharSequence sequence = viewer.residues.getCharSequence(sequenceIndex);
        int seqLength = sequence.length();
        for (Interval interval : intervals) {
            if (seqLength == 0) {
                return NONE;
            }
            boolean isCircular = viewer.sequenceVisibility.isCircular(sequenceIndex);
            if (isCircular) {
                // Move the start into the sequence; the end may still wrap past the origin
                while (interval.getMin() >= seqLength) {
                    interval = interval.offsetBy(-seqLength);
                }
                while (interval.getMin() < 0) {
                    interval = interval.offsetBy(seqLength);
                }
            } else {
                interval = interval.clipToRange(0, seqLength);
            }

            CharSequence intervalSequence;
            // A circular interval running past the end is built from the tail, then the full
            // copies it spans, then the head. Example: length 10 and interval [8,25) give 2 bases,
            // then 25/10-1 = 1 full copy of 10, then 0..5 for 5 bases, which is 17 = 25-8.
            if (interval.getMaxExclusive() > seqLength) {
                assert isCircular;
                StringBuilder sb = new StringBuilder();
                sb.append(sequence.subSequence(interval.getMin(), seqLength));

                for (int i = 0; i < interval.getMaxExclusive() / seqLength - 1; i++) {
                    sb.append(sequence);
                }
                sb.append(sequence.subSequence(0, interval.getMaxExclusive() % seqLength));
                intervalSequence = sb.toString();
            } else {
                intervalSequence = sequence.subSequence(interval.getMin(), interval.getMaxExclusive());
            }
            unmatchedBases += intervalSequence.length() - CharSequenceUtilities.count('-', intervalSequence);

        }
        // The D length is the whole sequence minus its gap characters, not the selection length.
        return new CodonFrame(seqLength - CharSequenceUtilities.count('-', sequence), unmatchedBases);
    }

    public int getSequenceLength() {
        return sequenceLength;
    }
}
