package com.nordedex.plugins.coverage;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/** Calculates and stores a coverage profile for a given sequence alignment. */
class CoverageProfile {

    /** Highest encoded 'char' coverage value before switching to the 'int' coverage map. */
    private static final int CHAR_COVERAGE_LIMIT = 32750;


    private static final int PROGRESS_SUBTASKS = 2;
    private static final int SINGLE_SUBTASK = 1;

    /** A coverage profile, where each char represents the number of
     * contributing sequences, and the presence of strand(s) in the low bits. */
    private char[] charCoverage;

    /** A coverage profile, where each int represents the number of
     * contributing sequences, and the presence of strand(s) in the low bits. */
    private int[] intCoverage;

    /** A coverage profile, where each position represents the contribution of
     * sequences that may have multiple locations (thus not always an integer). */
    private double[] doubleCoverage;

    /** Strand flags along the length of the sequence: bit 1 is set for
     * reverse sequences, bit 2 for forward sequences.  This profile is used
     * only when doubleCoverage is non-null. */
    private byte[] strandFlags;


    private double maxCoverage=0;


    private boolean hasBothStrands=false;

    public boolean hasMixedOrientation() {
        if(summary != null) {
            return summary.getNumberOfReversedSequences() > 0 && summary.getNumberOfReversedSequences() < summary.getNumberOfSequences();
        }
        return hasBothStrands;
    }

    public double getMaximumCoverage() {
        if(summary != null) {
            return summary.getCoverageMaximumAsDouble();
        }
        return maxCoverage;
    }

    private boolean summaryStatsComputed = false;

    /** Mean coverage, for positions where there is at least one sequence.
     * Not valid unless <code>summaryStatsComputed</code> is <code>true</code>.
     */
    private double mean;

    /** Standard deviation of coverage, for positions where there is at least
     * one sequence.  Not valid unless <code>summaryStatsComputed</code> is
     * <code>true</code>.
     */
    private double standardDeviation;

    private SequenceListSummary summary;


    /** Calculates a coverage profile for a given sequence alignment.  This
     * should be called and complete before other methods are used.
     * 
     * @param progressListener used to indicate progress, and the calculation
     *     may be cancelled part way through
     * @param retriever retrieves the necessary information from the underlying
     *     alignment
     * @throws DocumentOperationException if an error occurs while accessing the
     *     sequence alignment
     */
    public void calculate(ProgressListener progressListener, final SequenceGraph.SequencePropertyRetriever retriever)
        throws DocumentOperationException {
        // see if a precalculated summary is available
        summary = retriever.getSequenceListSummary();
        // Reset so that computeMeanAndStdDev recomputes the stats for this new input instead of
        // returning early.
        summaryStatsComputed = false;
        // A precomputed summary replaces the local arrays. Every accessor checks summary first and
        // delegates to it.
        if(summary != null) {
            charCoverage = null;
            intCoverage = null;
            doubleCoverage = null;
            strandFlags = null;
            computeMeanAndStdDev(retriever, ProgressListener.EMPTY);
            return;
        }

        final int length;
        {
            // Sequence 0 sets the alignment length, so at least one sequence must be present.
            final int alignmentLength = retriever.getSequenceCharSequence(0).length();
            final int assumedCircularLength = retriever.getCircularAlignmentLength();
            // A positive circular length overrides the alignment length, which makes the
            // wrap-around loops below fold positions into it.
            length = assumedCircularLength>0?assumedCircularLength:alignmentLength;
        }

        // Allocation failure is reported as a DocumentOperationException instead of escaping as an
        // error.
        try {
            charCoverage = new char[length];
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        intCoverage = null;
        doubleCoverage = null;
        strandFlags = null;

        final int nSeqs = retriever.getNumberOfSequences();

        CompositeProgressListener mainTaskProgress = new CompositeProgressListener(progressListener, 2);

        for (int i = 0; i < nSeqs; i++) {
            // Progress is reported every 256 sequences. A cancel returns early and leaves partial
            // coverage with no statistics.
            if ((i & 0xff) == 0) {
                if (mainTaskProgress.setProgress(i, nSeqs)) return;
            }

            // Reference sequences never add to coverage.
            if (retriever.isReferenceSequnece(i)) continue;

            final int nLocs = retriever.getNumberOfMappedLocations(i);
            if (nLocs == 0) continue;

            final SequenceCharSequence seq = retriever.getSequenceCharSequence(i);

            // skip trimmed and non-annotated leading and trailing gaps
            final int start = seq.getLeadingGapsLength() + retriever.getLeadingTrimLength(i);
            // The covered span is [start, end) after trims are removed. If end <= start, the
            // sequence adds nothing.
            final int end = seq.getTrailingGapsStartIndex() - retriever.getTrailingTrimLength(i);

            final boolean isReverse = retriever.isReversedSequence(i);

            // Coverage becomes fractional once any sequence maps to more than one location. Both
            // integer maps are then folded into doubleCoverage, with the strand bits moved into
            // strandFlags, and are never used again for this calculation.
            if (nLocs > 1 && doubleCoverage == null) {
                // switch to double coverage
                try {
                    doubleCoverage = new double[length];
                    strandFlags = new byte[length];
                } catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }

                if (charCoverage != null) {
                    for (int pos = 0; pos < length; pos++) {
                        // Integer division by 4 drops the two strand bits, leaving the depth. For
                        // example, an entry of 14 (depth 3, both strands) becomes 3.0, and its
                        // flags become 14 & 3 = 2.
                        doubleCoverage[pos] = charCoverage[pos] / 4;
                        strandFlags[pos] = (byte)(charCoverage[pos] & 3);
                    }
                    charCoverage = null;
                }
                if (intCoverage != null) {
                    for (int pos = 0; pos < length; pos++) {
                        doubleCoverage[pos] = intCoverage[pos] / 4;
                        strandFlags[pos] = (byte)(intCoverage[pos] & 3);
                    }
                    intCoverage = null;
                }
            }

            if (charCoverage != null) {
                boolean needsToExpand = false;
                // use the 'char' coverage map
                for (int j = start, pos = start; j < end; j++, pos++) {
                    // pos = j % length
                    while (pos >= length) pos -= length;

                    // Each covering sequence adds 4, so a char entry holds depth*4 plus two strand
                    // bits. When any entry passes CHAR_COVERAGE_LIMIT the whole profile is copied
                    // to ints after this sequence finishes. The limit sits just below the 65535
                    // ceiling of char so one more sequence cannot wrap an entry first.
                    if ((charCoverage[pos] += 4 /*depth*/) > CHAR_COVERAGE_LIMIT)
                        needsToExpand = true;
                    // encode strand into 2 lowest bits
                    if (isReverse)
                        charCoverage[pos] |= 1;
                    else
                        charCoverage[pos] |= 2;
                }
                // Expansion happens after the whole sequence is added, so every entry here is
                // still a valid char.
                if (needsToExpand) {
                    // too much coverage - switch to 'int' version
                    try {
                        intCoverage = new int[charCoverage.length];
                    } catch (OutOfMemoryError e) {
                        throw new DocumentOperationException(e.getMessage(), e);
                    }
                    for (int pos = 0; pos < length; pos++)
                        intCoverage[pos] = charCoverage[pos];
                    charCoverage = null;
                }
            } else if (intCoverage != null) {
                // use the 'int' coverage map
                for (int j = start, pos = start; j < end; j++, pos++) {
                    // pos = j % length
                    while (pos >= length) pos -= length;
                    intCoverage[pos] += 4 /*depth*/;
                    // encode strand into 2 lowest bits
                    if (isReverse)
                        intCoverage[pos] |= 1;
                    else
                        intCoverage[pos] |= 2;
                }
            } else {
                // use the 'double' version
                final double coverageIncrement = 1.0 / nLocs;
                for (int j = start, pos = start; j < end; j++, pos++) {
                    // pos = j % length
                    while (pos >= length) pos -= length;
                    doubleCoverage[pos] += coverageIncrement;
                    if (isReverse)
                        strandFlags[pos] |= 1;
                    else
                        strandFlags[pos] |= 2;
                }
            }
        }

        maxCoverage = 0;
        hasBothStrands = false;

        if (charCoverage != null) {
            for (int pos = 0; pos < length; pos++) {
                // Both low bits set means forward and reverse sequences overlap at this position.
                if ((charCoverage[pos] & 3) == 3)
                    hasBothStrands = true;
                if (charCoverage[pos] > maxCoverage) maxCoverage = charCoverage[pos];
            }
            // The char and int maxima still carry the strand bits and the factor of 4. This
            // removes both, so 4*depth+3 gives depth.
            maxCoverage = (int)maxCoverage / 4;
        } else if (intCoverage != null) {
            for (int pos = 0; pos < length; pos++) {
                if ((intCoverage[pos] & 3) == 3)
                    hasBothStrands = true;
                if (intCoverage[pos] > maxCoverage) maxCoverage = intCoverage[pos];
            }
            maxCoverage = (int)maxCoverage / 4;
        } else {
            for (int pos = 0; pos < length; pos++) {
                if ((strandFlags[pos] & 3) == 3)
                    hasBothStrands = true;
                if (doubleCoverage[pos] > maxCoverage) maxCoverage = doubleCoverage[pos];
            }
        }

        // The first subtask was coverage accumulation. The second one is the statistics
        // computation.
        mainTaskProgress.beginNextSubtask();
        computeMeanAndStdDev(retriever, mainTaskProgress);
    }


    /**
     * Returns the coverage value at a given position in the alignment.  The
     * coverage represents the number of sequences which contribute to the
     * alignment at this position.
     * 
     * @param pos a position in the alignment
     * @return the coverage at the specified position
     * 
     * @throws IndexOutOfBoundsException if the specified position is invalid
     */
    public double getCoverageAt(int pos) {
        if(summary != null) {
            return summary.getCoverageAsDouble(pos);
        }
        // The unsigned shift by 2 removes the strand bits from the packed integer maps. Exactly
        // one of the three arrays is non-null after calculate.
        return charCoverage != null ? charCoverage[pos] >>> 2 :
            intCoverage != null ? intCoverage[pos] >>> 2 :
            doubleCoverage[pos];
    }



    /**
     * Returns statistics for the coverage of this alignment over a specified
     * range.  The range is from the character at position <code>start</code> up
     * to, but not including, the character at position <code>end</code>.  The
     * coverage represents the number of sequences which contribute to the
     * alignment at this position.
     * 
     * @param start a position in the alignment
     * @param end a position in the alignment
     * @return one <code>Coverage</code> object, presenting the mean, minimum
     *     and maximum coverage.  If <code>end &lt;= start</code>, then zero
     *     is returned for the mean, min and max, and <code>false</code> is
     *     returned for the strand flag.
     * @throws IndexOutOfBoundsException if the specified positions are invalid
     */
    public SequenceListSummary.Coverage getCoverage(int start, int end) {

        final SequenceListSummary.Coverage coverage;
        if (end <= start) {
            // An empty or inverted range returns all-zero coverage and never reads the arrays.
            coverage = new SequenceListSummary.Coverage(0.0, 0, 0, false);
        } else if(this.summary != null) {
            coverage = summary.getCoverage(start, end);
        } else {
            boolean singleStrand = true;
            double totalDouble  = 0.0;
            // This starts above any real depth so the first position sets the minimum.
            double minDouble = Integer.MAX_VALUE;
            double maxDouble = 0.0;
            int totalInt  = 0;
            int minInt = Integer.MAX_VALUE;
            int maxInt = 0;
            /*  duplicate refs outside the loop to remove indirection
                and to make sure the correct code-path is used */
            char[] charCoverage_ = charCoverage;
            int[] intCoverage_ = intCoverage;
            double[] doubleCoverage_ = doubleCoverage;
            if (charCoverage_ != null) {
                for (int j = start; j < end; j++) {
                    final int depth = charCoverage_[j] >>> 2;
                    // The flag is true only when every position in the range has both strand bits
                    // set. Despite its name, it means that both strands are present throughout.
                    singleStrand = singleStrand && ((charCoverage_[j] & 3) == 3);
                    totalInt += depth;
                    minInt = Math.min(depth, minInt);
                    maxInt = Math.max(depth, maxInt);
                }
            } else if (intCoverage_ != null) {
                for (int j = start; j < end; j++) {
                    final int depth = intCoverage_[j] >>> 2;
                    singleStrand = singleStrand && ((intCoverage_[j] & 3) == 3);
                    totalInt += depth;
                    minInt = Math.min(depth, minInt);
                    maxInt = Math.max(depth, maxInt);
                }
            } else {
                for (int j = start; j < end; j++) {
                    final double depth = doubleCoverage_[j];
                    singleStrand = singleStrand && (strandFlags[j] == 3);
                    totalDouble += depth;
                    minDouble = Math.min(depth, minDouble);
                    maxDouble = Math.max(depth, maxDouble);
                }
            }
            // Only one of the int or double accumulators was used. The other stays at its neutral
            // start value, so merging them yields the right min and max. The min comes from
            // Integer.MAX_VALUE, so it is finite.
            minDouble = Math.min(minDouble, minInt);
            maxDouble = Math.max(maxDouble, maxInt);
            coverage = new SequenceListSummary.Coverage((totalDouble+totalInt) / (end - start), minDouble, maxDouble, singleStrand);
        }
        return coverage;
    }

    /** Returns the mean of the coverage over the entire sequence alignment.
     * Only positions which are actually covered by a sequence contribute to
     * the results of this statistic. */
    public double getMean() {
        return mean;
    }

    /** Returns the standard deviation of the coverage over the entire sequence
     * alignment.  Only positions which are actually covered by a sequence
     * contribute to the results of this statistic.
     */
    public double getStandardDeviation() {
        return standardDeviation;
    }

    /** Computes and stores <code>mean</code> and <code>standardDeviation</code>. */
    private void computeMeanAndStdDev(final SequenceGraph.SequencePropertyRetriever retriever, ProgressListener progressListener) {
        // The statistics are computed once per calculate call. A cancel part way through still
        // leaves this flag set, so mean and standardDeviation keep their earlier values.
        if (summaryStatsComputed)
            return;
        summaryStatsComputed = true;

        if (summary!=null) {
            mean = summary.getCoverageMean();
            standardDeviation = summary.getCoverageStandardDeviation();
            return;
        }

        // The number of positions is the length of whichever coverage array is active.
        final int nPos = charCoverage != null ? charCoverage.length :
            intCoverage != null ? intCoverage.length :
            doubleCoverage.length;

        final int refIndex = retriever.getReferenceSequenceIndex();
        int numCovPos = 0;
        double sumCov = 0.0;

        // A negative index means there is no reference, and then only covered positions count.
        final SequenceCharSequence refSeq = refIndex >= 0 ?
            retriever.getSequenceCharSequence(refIndex) : null;

        CompositeProgressListener  mainTaskListener = new CompositeProgressListener(progressListener, PROGRESS_SUBTASKS);

        for (int pos = 0; pos < nPos; pos++) {
            // Progress is checked every 1024 positions. A cancel leaves mean and standardDeviation
            // unassigned.
            if ((pos & 0x3ff) == 0) {
                if (mainTaskListener.setProgress(pos, nPos)) return;
            }

            final double cov = getCoverageAt(pos);

            // count covered positions and positions inside the reference sequence
            if (cov > 0 || (refSeq != null && !refSeq.isEndGap(pos))) {
                numCovPos++;
                sumCov += cov;
            }
        }

        mainTaskListener.beginNextSubtask();
        // If no positions were counted, this is 0/0 and the mean becomes NaN.
        final double meanCov = sumCov / numCovPos;
        final double stdDevCov;

        // The second pass is needed because the squared differences depend on the mean from the
        // first pass.
        if (numCovPos > 1) {
            double sumSquareDiffs = 0.0;
            for (int pos = 0; pos < nPos; pos++) {
                if ((pos & 0x3ff) == 0) {
                    if (mainTaskListener.setProgress(pos, nPos)) return;
                }

                final double cov = getCoverageAt(pos);
                if (cov > 0 || (refSeq != null && !refSeq.isEndGap(pos))) {
                    double diff = cov - meanCov;
                    sumSquareDiffs += diff * diff;
                }
            }
            // This is the population standard deviation, dividing by n rather than n-1.
            stdDevCov = Math.sqrt(sumSquareDiffs / numCovPos);
        } else {
            // zero or one counted position
            stdDevCov = 0.0;
        }

        mean = meanCov;
        standardDeviation = stdDevCov;
    }

}
