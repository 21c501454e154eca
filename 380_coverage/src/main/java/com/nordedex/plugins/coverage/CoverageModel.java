package com.nordedex.plugins.coverage;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Responsible for computing sequence coverage
 *
 */
class CoverageModel {

    /**
     * Threshold above which the compact char coverage array is converted to the wide int array
     */
    private static final int MAX_CHAR_COUNT = 32750;

    private static final int UNIT_VALUE = 1;

    private static final int PROGRESS_SUBTASKS = 2;
    /**
     * Coverage per base.  Two low-order bits are used as strand flags (value 1 = contributed by reverse complement
     * sequence; value 2 = contributed by forward sequence): these are mutually exclusive if only one strand is present
     */
    private char[] compactCoverage;
    private int[] wideCoverage;
    private double fractionalCoverage[];
    // Only used in the fractional case
    private byte[] strandFlags;
    private double maxCoverage = 0;
    private boolean bothStrandsPresent = false;

    private boolean statisticsComputed = false;
    private double meanCoverage;
    private double coverageStdDev;
    private SequenceListSummary sequenceSummary;

    /**
     * @return true if the sequences have mixed strands, false if only one strand is represented
     */
    public boolean hasMixedStrands() {
        // With a summary, mixed strands means some but not all sequences are reversed. Without
        // one, mixed strands means at least one position has both flags set.
        if (sequenceSummary != null) {
            return sequenceSummary.getNumberOfReversedSequences() > 0 &&
                    sequenceSummary.getNumberOfReversedSequences() < sequenceSummary.getNumberOfSequences();
        } else {
            return bothStrandsPresent;
        }
    }

    /**
     * @return the maximum coverage in the coverage data
     */
    public double getMaxCoverage() {
        if (sequenceSummary != null) {
            return sequenceSummary.getCoverageMaximumAsDouble();
        } else {
            return maxCoverage;
        }
    }

    /**
     * Computes the coverage data from the given sequences
     *
     * @param monitor receives progress and signals cancellation
     * @param retriever allows retrieval of data from the sequences and alignment
     */
    public void computeCoverage(ProgressListener monitor, SequenceGraph.SequencePropertyRetriever retriever) throws DocumentOperationException {
        sequenceSummary = retriever.getSequenceListSummary();
        statisticsComputed = false;
        // When the retriever supplies a precomputed summary, all local arrays are dropped. Every
        // query is then answered from the summary.
        if (sequenceSummary != null) {
            compactCoverage = null;
            wideCoverage = null;
            fractionalCoverage = null;
            strandFlags = null;
            computeStatistics(retriever, ProgressListener.EMPTY);
            return;
        }
        // The array length is the first sequence's length, unless a circular mapping length is
        // reported. In that case, reads are folded onto that length.
        int length = retriever.getSequenceCharSequence(0).length();
        int mappingLength = retriever.getCircularAlignmentLength();
        if (mappingLength > 0 ) {
            length = mappingLength;
        }
        try {
            compactCoverage = new char[length];
        } catch (OutOfMemoryError oom) {
            throw new DocumentOperationException(oom.getMessage(), oom);
        }
        wideCoverage = null;
        fractionalCoverage = null;
        strandFlags = null;

        int numSequences = retriever.getNumberOfSequences();
        CompositeProgressListener progress = new CompositeProgressListener(monitor, PROGRESS_SUBTASKS);
        for (int counter = 0; counter < numSequences; counter++) {
            // Progress is checked every 256 sequences. On cancellation, the method returns with
            // partially filled arrays and no statistics or maximum computed.
            if ((counter & 0xff) == 0) {
                if (progress.setProgress(counter, numSequences)) {
                    return;
                }
            }
            // The reference sequence never adds to coverage, and reads with no mapped locations
            // are skipped.
            if (!retriever.isReferenceSequnece(counter)) {
                int mappedLocations = retriever.getNumberOfMappedLocations(counter);
                if (mappedLocations == 0) {
                    continue;
                }
                SequenceCharSequence sequenceCharSeq = retriever.getSequenceCharSequence(counter);
                // Trimmed ends and leading or trailing gaps are excluded, so only aligned residues
                // are counted.
                int startIndex = sequenceCharSeq.getLeadingGapsLength() + retriever.getLeadingTrimLength(counter);
                int endIndex = sequenceCharSeq.getTrailingGapsStartIndex() - retriever.getTrailingTrimLength(counter);
                boolean isRevComp = retriever.isReversedSequence(counter);

                // Convert to double mappingLocation arrays if there are mappingLocations
                if (mappedLocations > 1 && fractionalCoverage == null) {
                    try {
                        fractionalCoverage = new double[length];
                        strandFlags = new byte[length];
                    } catch (OutOfMemoryError oom) {
                        throw new DocumentOperationException(oom.getMessage(), oom);
                    }
                    if (compactCoverage != null) {
                        for (int i = 0; i < length; i++) {
                            // The integer division by 4 drops the two flag bits before the value
                            // is stored as a double count. The flags go to strandFlags instead.
                            fractionalCoverage[i] = compactCoverage[i] / 4;
                            strandFlags[i] = (byte) (compactCoverage[i] & 0x3);
                        }
                        compactCoverage = null;
                    }                    
                    if (wideCoverage != null) {
                        for (int i = 0; i < length; i++) {
                            fractionalCoverage[i] = wideCoverage[i] / 4;
                            strandFlags[i] = (byte) (wideCoverage[i] & 0x3);
                        }
                        wideCoverage = null;
                    }
                }
                if (compactCoverage != null) {
                    boolean overflow = false;
                    // The index starts at the first untrimmed, ungapped column. It wraps past the
                    // end so reads on circular alignments add coverage back at the start.
                    for (int i = startIndex, index = i; i < endIndex; i++) {
                        while (index >= length) {
                            // This is only here to catch the case where there is a sequence which is circular to such
                            // a degree that it requires more than one pass of a circular alignment.  Otherwise it could
                            // have been an 'if'
                            index -= length;
                        }
                        // Each position packs the read count shifted left two bits, with strand
                        // flags in the low bits. For example, three reads from both strands give
                        // 3<<2 | 3 = 15. The check against MAX_CHAR_COUNT leaves headroom below
                        // the char limit, so the rest of this sequence can still be added before
                        // widening.
                        if ((compactCoverage[index] += UNIT_VALUE<<2) > MAX_CHAR_COUNT)
                            overflow = true;
                        if (isRevComp) {
                            compactCoverage[index] |= 0x1;
                        } else {
                            compactCoverage[index] |= 0x2;
                        }
                        index++;
                    }
                    // Widening happens only after the whole sequence has been added. Values are
                    // copied with their flag bits, so the packed layout carries over to the int
                    // array.
                    if (overflow) {
                        try {
                            wideCoverage = new int[compactCoverage.length];
                        } catch (OutOfMemoryError oom) {
                            throw new DocumentOperationException(oom.getMessage(), oom);
                        }
                        for (int k = 0; k < length; k++) {
                            wideCoverage[k] = compactCoverage[k];
                        }
                        compactCoverage = null;
                    }
                } else if (wideCoverage != null) {
                    for (int i = startIndex, index = i; i < endIndex; i++) {
                        while (index >= length) {
                            // This is only here to catch the case where there is a sequence which is circular to such
                            // a degree that it requires more than one pass of a circular alignment.  Otherwise it could
                            // just have been a 'if'
                            index -= length;
                        }
                        wideCoverage[index] += UNIT_VALUE<<2;
                        if (isRevComp) {
                            wideCoverage[index] |= 0x1;
                        } else {
                            wideCoverage[index] |= 0x2;
                        }
                        index++;
                    }
                } else {
                    // A read spreads one unit of coverage over its mapped locations. For example,
                    // 3 locations add about 0.333 to each position.
                    double value = 1.0d / mappedLocations;
                    for (int i = startIndex, index = i; i < endIndex; i++) {
                        while (index >= length) {
                            // This is only here to catch the case where there is a sequence which is circular to such
                            // a degree that it requires more than one pass of a circular alignment.  Otherwise it could
                            // just have been a 'if'
                            index -= length;
                        }
                        fractionalCoverage[index] += value;
                        if (isRevComp) {
                            strandFlags[index] |= 0x1;
                        } else {
                            strandFlags[index] |= 0x2;
                        }
                        index++;
                    }
                }
            }
        }
        // The maximum is taken over the packed values and shifted afterwards. The flag bits can't
        // change the count, because they sit below bit 2.
        maxCoverage = 0;
        bothStrandsPresent = false;
        if (compactCoverage != null) {
            for (int i = 0; i < length; i++) {
                if ((compactCoverage[i] & 0x3) == 0x3)
                    bothStrandsPresent = true;
                if (compactCoverage[i] > maxCoverage) maxCoverage = compactCoverage[i];
            }
            // The unsigned shift removes the two strand flag bits, leaving the read count.
            maxCoverage = (int)maxCoverage >>> 2;
        } else if (wideCoverage != null) {
            for (int i = 0; i < length; i++) {
                if ((wideCoverage[i] & 0x3) == 0x3)
                    bothStrandsPresent = true;
                if (wideCoverage[i] > maxCoverage) maxCoverage = wideCoverage[i];
            }
            maxCoverage = (int)maxCoverage >>> 2;
        } else {
            // In the fractional case, strand flags live in their own array, and the maximum can be
            // a non-integer.
            for (int i = 0; i < length; i++) {
                if ((strandFlags[i] & 0x3) == 0x3)
                    bothStrandsPresent = true;
                if (fractionalCoverage[i] > maxCoverage) maxCoverage = fractionalCoverage[i];
            }
        }
        progress.beginNextSubtask();
        computeStatistics(retriever, progress);
    }

    /**
     * @param index position in the alignment for which to get the coverage
     * @return the coverage at the given position on the alignment
     */
    public double getCoverageAt(int index) {
        if (sequenceSummary != null) {
            return sequenceSummary.getCoverageAsDouble(index);
        }
        if (compactCoverage != null) {
            // The shift removes the strand flags; fractional values are stored without flags.
            return compactCoverage[index] >>> 2;
        } else if (wideCoverage != null) {
            return wideCoverage[index] >>> 2;
        } else {
            return fractionalCoverage[index];
        }
    }

    /**
     * @param startIndex index of the range start position
     * @param endIndex index of the range end position
     * @return sequenceCoverage statistics for the given range
     */
    public SequenceListSummary.Coverage getCoverageInRange(int startIndex, int endIndex) {
        // An empty or inverted range returns all-zero coverage, which avoids dividing by zero
        // below.
        if (endIndex <= startIndex) {
            return new SequenceListSummary.Coverage(0, 0, 0, false);
        }
        if (sequenceSummary != null) {
            return sequenceSummary.getCoverage(startIndex, endIndex);
        }
        double mean;
        double maxFrac = 0;
        // Each minimum starts at Integer.MAX_VALUE so the first value replaces it. The accumulator
        // not used by the chosen storage stays at its initial value and drops out of the min and
        // max merge below.
        double minFrac = Integer.MAX_VALUE;
        double sumFrac = 0;
        int sumInt = 0;
        int minInt = Integer.MAX_VALUE;
        int maxInt = 0;
        boolean allBothStrands = true;

        char[] tmpCompact = compactCoverage;
        int[] tmpWide = wideCoverage;
        if (tmpCompact != null) {
            for (int index = startIndex; index < endIndex; index++) {
                int value = tmpCompact[index] >>> 2;
                allBothStrands = allBothStrands && ((tmpCompact[index] & 0x3) == 0x3);
                sumInt += value;
                minInt = Math.min(value, minInt);
                maxInt = Math.max(value, maxInt);
            }
        } else if (tmpWide != null) {
            for (int index = startIndex; index < endIndex; index++) {
                int value = tmpWide[index] >>> 2;
                allBothStrands = allBothStrands && ((tmpWide[index] & 0x3) == 0x3);
                sumInt += value;
                minInt = Math.min(value, minInt);
                maxInt = Math.max(value, maxInt);
            }
        } else {
            for (int index = startIndex; index < endIndex; index++) {
                double value = this.fractionalCoverage[index];
                // Here the whole flag byte is compared, because strandFlags holds nothing but the
                // two flags.
                allBothStrands = allBothStrands && (this.strandFlags[index] == 0x3);
                sumFrac += value;
                minFrac = Math.min(value, minFrac);
                maxFrac = Math.max(value, maxFrac);
            }
        }
        minFrac = Math.min(minFrac, minInt);
        maxFrac = Math.max(maxFrac, maxInt);
        // The mean divides by the number of positions in the half-open range [startIndex,
        // endIndex).
        mean = (sumFrac + sumInt) / (endIndex - startIndex);
        return new SequenceListSummary.Coverage(mean, minFrac, maxFrac, allBothStrands);
    }

    /**
     * @return the mean coverage of the coverage points
     */
    public double getMeanCoverage() {
        return meanCoverage;
    }

    /**
     * @return the standard deviation of the coverage
     */
    public double getCoverageStdDev() {
        return coverageStdDev;
    }

    private void computeStatistics(SequenceGraph.SequencePropertyRetriever retriever, ProgressListener progress) {
        // Statistics are computed once per computeCoverage call; the flag is reset there.
        if (statisticsComputed) return;
        statisticsComputed = true;
        if (sequenceSummary != null) {
            meanCoverage = sequenceSummary.getCoverageMean();
            coverageStdDev = sequenceSummary.getCoverageStandardDeviation();
            return;
        }
        int length = compactCoverage != null ? compactCoverage.length
                : (wideCoverage != null ? wideCoverage.length : fractionalCoverage.length);
        int refSeqIndex = retriever.getReferenceSequenceIndex();
        int covered = 0;
        double total = 0;
        SequenceCharSequence refSeq = refSeqIndex >= 0 ? retriever.getSequenceCharSequence(refSeqIndex) : null;
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, PROGRESS_SUBTASKS);

        for (int i = 0; i < length; i++) {
            // Progress is reported every 1024 positions. Cancellation leaves the mean and standard
            // deviation at their previous values.
            if ((i & 0x3ff) == 0) {
                if (compositeProgress.setProgress(i, length)) {
                    return;
                }
            }
            double coverage = getCoverageAt(i);
            // A position counts toward the mean if it has coverage or lies inside the reference
            // sequence's non-end-gap span. Uncovered reference positions therefore lower the mean,
            // while uncovered positions outside the reference are ignored.
            if (coverage > 0 || (refSeq != null && !refSeq.isEndGap(i))) {
                covered++;
                total += coverage;
            }
        }

        compositeProgress.beginNextSubtask();

        // If no position qualifies, covered is 0, and 0.0/0 yields NaN as the mean.
        double meanCoverage = total / covered;
        if (covered > 1) {
            double squareSum = 0;
            for (int i = 0; i < length; i++) {
                if ((i & 0x3ff) == 0) {
                    if (compositeProgress.setProgress(i, length)) {
                        return;
                    }
                }
                double coverage = getCoverageAt(i);
                if (coverage > 0 || (refSeq != null && !refSeq.isEndGap(i))) {
                    squareSum += sqr(coverage - meanCoverage);
                }
            }
            // Population standard deviation: the sum of squared differences is divided by covered,
            // not by covered - 1.
            coverageStdDev = Math.sqrt(squareSum / covered);
        } else {
            coverageStdDev = 0;
        }
        // The local mean is stored only after both passes complete, so a cancelled run leaves the
        // field unchanged.
        this.meanCoverage = meanCoverage;
    }

    private static double sqr(double d) {
        return d*d;
    }

}
