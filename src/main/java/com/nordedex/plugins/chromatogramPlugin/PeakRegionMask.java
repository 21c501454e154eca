package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.common.d.h;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.Arrays;

/**
 * Determines which regions on a display should be "masked" as they contain a
 * second mixed peak. Ensures that these regions include the entire peak.
 */
class PeakRegionMask {

    private final int startIndex;
    private final int endIndex;
    private final boolean [] mask;

    /**
     * Positions outside the computed window are never masked.
     */
    public boolean contains(int chromatogramPosition) {
        if (chromatogramPosition < startIndex || chromatogramPosition > endIndex) {
            return false;
        }
        return mask[chromatogramPosition - startIndex];
    }

    /**
     * Calculates which regions are 'masked' (because they are the second of two mixed peaks).
     * @param graph - the graph to calculate the location of mixed peaks.
     * @param activeChannel - the current chromatogram channel.
     * @param firstResidue - the first residue on the current screen.
     * @param lastResidue - the last residue on the current screen.
     * @param superMixedPeakThreshold - the ratio of valley height to peak height above which we consider a region to be a super mixed peak.
     * @param superMixedPeakHeight - the minimum height above which we consider a region to be a super mixed peak.
     * @param firstCheckedResidue - the first residue index that is checked for mixed peaks.
     * @param endCheckedResidue - the residue index (exclusive) up to which residues are checked for mixed peaks.
     * @param sequenceCharSequence - the current sequence as a character sequence.
     */
    public PeakRegionMask(final NucleotideGraph graph, final int activeChannel, final int firstResidue, final int lastResidue,
                   double superMixedPeakThreshold, int superMixedPeakHeight, int firstCheckedResidue, int endCheckedResidue, SequenceCharSequence sequenceCharSequence)
    {
        //Get the chromatogram positions for the residues on either side of the current screen.
        //We do this because a residue may cross several chromatogram positions or vice-versa
        //and we need to know chromatogram peaks that are within visible residues.
        //The -1 and +1 are to include ones that appear on an edge of the screen
        int firstResidueWithMargin = Math.max(0, firstResidue - 1);
        int lastResidueWithMargin = Math.min(sequenceCharSequence.length() - 1, lastResidue + 1);
        startIndex = nearestResiduePosition(graph, firstResidueWithMargin - 1, false, sequenceCharSequence);
        // The margin residue is stepped one further out before searching for a non-gap residue, so
        // the window reaches the chromatogram position of the neighbouring called base;
        // out-of-range searches clamp to 0 or to the last chromatogram position.
        endIndex = nearestResiduePosition(graph, lastResidueWithMargin + 1, true, sequenceCharSequence);

        final int length = endIndex - startIndex + 1;

        /**
         * Finds regions which are likely to be a mixed peak. We compare each peak with it's
         * adjacent values.
         */
        int currentValue = graph.getChromatogramValue(activeChannel, startIndex);
        int lastPeak = startIndex;
        int lastValley = startIndex;
        final boolean [] isPeak = new boolean[length];
        final boolean [] isValley = new boolean[length];
        final int [] values = new int [length];
        for (int i = startIndex; i <= endIndex; i++) {
            int value = graph.getChromatogramValue(activeChannel, i);
            values[i - startIndex] = value;

            if (value != currentValue) {
                if (value > currentValue) {
                    // A rise right after a fall marks the last valley start as a peak only when no
                    // rise has been seen since that valley, so a flat top is recorded once, at its
                    // first index.
                    if (lastPeak <= lastValley) isPeak[lastValley - startIndex] = true; //Means adjacent peaks have 0 height valley between them
                    lastPeak = i;
                } else {
                    // Likewise a fall marks the last peak start as a valley only when no fall has
                    // happened since, so each plateau yields one peak or valley index.
                    if (lastValley <= lastPeak) isValley[lastPeak - startIndex] = true; //Means there was no step up
                    lastValley = i;
                }
                currentValue = value;
            }
        }

        //Now we find adjacent peaks and record how much high they are.
        //leftPeakValue at each valley is last peak value iterating from start
        //rightPeakValue at each valley is last peak value iterating from end
        final int [] leftPeakValue = new int[length];
        final int [] rightPeakValue = new int[length];
        final int [] leftPeakIndex = new int[length];
        final int [] rightPeakIndex = new int[length];
        // Valleys before the first detected peak fall back to the window's edge value and edge
        // index as their neighbouring peak.
        int lastLeftPeak = values[0];
        int lastLeftPeakIndex = startIndex;
        for (int i = startIndex; i <= endIndex; i++) {
            if (isPeak[i - startIndex]) {
                lastLeftPeak = values[i - startIndex];
                lastLeftPeakIndex = i;
            }
            if (isValley[i - startIndex]) {
                leftPeakValue[i - startIndex] = lastLeftPeak;
                leftPeakIndex[i - startIndex] = lastLeftPeakIndex;
            }
        }
        int lastRightPeak = values[length - 1];
        int lastRightPeakIndex = endIndex;
        for (int i = endIndex; i >= startIndex; i--) {
            if (isPeak[i - startIndex]) {
                lastRightPeak = values[i - startIndex];
                lastRightPeakIndex = i;
            }
            if (isValley[i - startIndex]) {
                rightPeakValue[i - startIndex] = lastRightPeak;
                rightPeakIndex[i - startIndex] = lastRightPeakIndex;
            }
        }

        final boolean [] isCrappyPeak = new boolean[length];
        for (int i = startIndex; i <= endIndex; i++) {
            if (isValley[i - startIndex]) {
                if (values[i - startIndex] >= superMixedPeakHeight) {
                    int crappiestNeighbour = Math.max(leftPeakValue[i - startIndex], rightPeakValue[i - startIndex]);
                    // The divisor is at least 1 so a valley between zero-height peaks cannot
                    // divide by zero; for example a valley of 300 between peaks of 400 and 500
                    // gives 300 / 500 = 0.6.
                    double valleyRatio = (double) values[i - startIndex] / Math.max(1, crappiestNeighbour);
                    if (valleyRatio >= superMixedPeakThreshold) {
                        isCrappyPeak[i - startIndex] = true;
                    }
                }
            }
        }

        //The mask the length of the current screen
        final int maskLength = endIndex - startIndex + 1;
        int [] baseIndex = new int[maskLength];
        boolean [] isShaded = new boolean[maskLength];

        int lastPeakPosition = startIndex;
        int lastBase = firstResidueWithMargin;
        while (lastBase <= lastResidueWithMargin && sequenceCharSequence.charAt(lastBase) == '-') {
            lastBase++;
        }
        for (int chromatogramPosition = lastBase; chromatogramPosition <= lastResidueWithMargin; chromatogramPosition++) {
            int thisPeakPosition = graph.getChromatogramPositionForResidue(chromatogramPosition);
            // Residues with a negative chromatogram position are skipped and do not move the split
            // point.
            if (thisPeakPosition >= 0) {
                // Chromatogram positions up to the midpoint between two called peaks belong to the
                // earlier base and the rest to the later one; peaks at 10 and 20 split at 15, so
                // 10 to 15 map to the earlier base and 16 to 19 to the later.
                int split = (lastPeakPosition + thisPeakPosition) / 2;
                for (int i = lastPeakPosition; i <= split; i++) {
                    baseIndex[i - startIndex] = lastBase;
                }
                for (int i = split + 1; i < thisPeakPosition; i++) {
                    baseIndex[i - startIndex] = chromatogramPosition;
                }
                lastPeakPosition = thisPeakPosition;
                lastBase = chromatogramPosition;
            }
        }
        // Positions after the last called peak in the window all belong to the last base seen.
        for (int i = lastPeakPosition; i <= endIndex; i++) {
            baseIndex[i - startIndex] = lastBase;
        }

        //Decides whether any peak in the current window should be shaded. Shades all base numbers equal to the base next to the mixed peak.
        int oldBase = -1;
        int oldPeak = -1;
        for (int i = startIndex; i <= endIndex; i++) {
            if (isCrappyPeak[i - startIndex]) {
                int base = baseIndex[i - startIndex];
                if (!isOutsideRange(base, firstCheckedResidue, endCheckedResidue)) {
                    if (!matchesBase(activeChannel, base, sequenceCharSequence)) {
                        //The peak's channel does not match the called base
                        isShaded[i - startIndex] = true;
                    }
                    // Two mixed peaks assigned to the same base shade both, except at the first
                    // and last residues of the sequence, where edge effects could group peaks
                    // wrongly.
                    if (base == oldBase && base != 0 && base != sequenceCharSequence.length() - 1) {
                        isShaded[i - startIndex] = true;
                        isShaded[oldPeak - startIndex] = true;
                    }
                }
                // oldBase and oldPeak are updated even for bases outside the checked range, so a
                // pairing never spans a skipped mixed peak.
                oldBase = base;
                oldPeak = i;
            }
        }

        mask = new boolean[maskLength];
        for (int i = startIndex; i <= endIndex; i++) {
            if (isShaded[i - startIndex]) {
                int left = leftPeakIndex[i - startIndex] - startIndex;
                int right = rightPeakIndex[i - startIndex] - startIndex;
                // Shading spans from just after the left neighbouring peak through the right
                // neighbouring peak, so the whole mixed peak is masked rather than only its
                // valley.
                Arrays.fill(mask, left + 1, right + 1, true);
            }
        }
    }

    /**
     *
     * @param i - index to check.
     * @param start - first index inside the range.
     * @param end - index (exclusive) at which the range ends.
     * @return Whether the index is is outside the range.
     */
    private boolean isOutsideRange(final int i, final int start, final int end) {
        return i < start || i >= end;
    }

    /**
     *
     * @param channel - the channel to check (0 = A, 1 = C, 2 = G, otherwise T).
     * @param index - the residue index to check in the sequence.
     * @param sequenceCharSequence - the sequence to compare with.
     * @return whether the specified index matches the value in the sequence.
     */
    private boolean matchesBase(int channel, int index, SequenceCharSequence sequenceCharSequence) {
        char base = (channel == 0) ? 'a' : (channel == 1) ? 'c' : (channel == 2) ? 'g' : 't';
        // The channel letter is compared with the called base through h.a; channels 3 and above
        // are treated as T.
        return h.a(base, sequenceCharSequence.charAt(index));
    }

    /**
     * Get the chromatogram position of the nearest non-gap residue to the given residue index.
     * @param chromatogramPosition - residue index from which to search for the nearest residue.
     * @param forward - true -> nearest residue will be forward, false -> nearest residue will be backwards.
     * @param sequenceCharSequence - sequence in which to search.
     * @return - the chromatogram position of the nearest residue to the given chromatogramPosition.
     */
    private int nearestResiduePosition(NucleotideGraph graph, int chromatogramPosition, boolean forward, SequenceCharSequence sequenceCharSequence) {
        if (forward) {
            // Forward search stops at the sequence length, which then maps to the last
            // chromatogram position.
            while (chromatogramPosition < graph.getSequenceLength() && sequenceCharSequence.charAt(chromatogramPosition) == '-') {
                chromatogramPosition++;
            }
        } else {
            while (chromatogramPosition >= 0 && sequenceCharSequence.charAt(chromatogramPosition) == '-') {
                chromatogramPosition--;
            }
        }
        if (chromatogramPosition < 0) {
            return 0;
        } else if (chromatogramPosition >= graph.getSequenceLength()) {
            return graph.getChromatogramLength() - 1;
        }
        return graph.getChromatogramPositionForResidue(chromatogramPosition);
    }
}
