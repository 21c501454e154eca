/*
 * Computes per-column coverage depth for an aligned sequence list. It either defers to a
 * ready-made summary from the retriever or counts the depth itself. computeCoverage must run
 * first: it stores the summary, or fills a 16-bit array holding depth times four plus two strand
 * flags, which is widened to int once any value passes OVERFLOW_LIMIT. Every getter reads from
 * whichever source is active. Mean and standard deviation are computed lazily and cached until the
 * next computeCoverage call.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import jebl.util.ProgressListener;

/**
 * Computes the coverage depth of sequences in an aligned sequence list
 *
 */
class SequenceCoverage {
    //Values greater than this will be assumed to be about to overflow (values are coverage multiplied by 4 plus flags)
    private static final int OVERFLOW_LIMIT = 32750;
    //The second least significant bit of each coverage value is flagged if there is forward coverage
    private static final int FORWARD_FLAG = 0x02;
    //The least significant bit is flagged if there is reverse coverage
    private static final int REVERSE_FLAG = 0x01;

    /**
     * This array holds the number of sequences that cover each base multiplied by four.
     * If any value grows beyond OVERFLOW_LIMIT then this array is replaced with wideCoverage.
     * The upper 14 bits are for actual coverage, the last 2 bits are flags.
     */
    private char compactCoverage[];

    /**
     * As coverage; created if any values in compactCoverage are detected as overflowed
     */
    private int wideCoverage[];
    /**
     * True depth, already divided by four; it is used only when there is no summary.
     */
    private int maxCoverage = 0;
    /**
     * Set when at least one column carries both strand flags.
     */
    private boolean hasBothStrands = false;
    /**
     * Reset by computeCoverage so that cached statistics are recomputed for new data.
     */
    private boolean statsComputed = false;
    private double meanCoverage;
    private double coverageStandardDeviation;
    /**
     * When non-null, every query delegates to it and both arrays are null.
     */
    private SequenceListSummary summary;

    public boolean hasMixedStrands() {
        if(summary != null) {
            // Mixed means some sequences but not all are reversed: 3 of 10 gives true, 0 or 10
            // gives false. Without a summary, both strands must instead overlap in a single
            // column.
            return summary.getNumberOfReversedSequences() > 0 && summary.getNumberOfReversedSequences() < summary.getNumberOfSequences();
        }
        return hasBothStrands;
    }

    public int getMaxCoverage() {
        if(summary != null) {
            return summary.getCoverageMaximum();
        }
        return maxCoverage;
    }

    /**
     * Uses sequence 0's length as the alignment width, so every end index must fit within it. If
     * the listener reports cancellation, the method returns with partial counts, and maxCoverage
     * and hasBothStrands keep their earlier values.
     */
    public void computeCoverage(ProgressListener progressListener, SequenceGraph.SequencePropertyRetriever retriever)  {
        summary = retriever.getSequenceListSummary();
        statsComputed = false;
        if (summary != null) {
            compactCoverage = null;
            wideCoverage = null;
            return;
        }
        int seqLength = retriever.getSequenceCharSequence(0).length();
        compactCoverage = new char[seqLength];
        wideCoverage = null;

        int numSequences = retriever.getNumberOfSequences();

        for(int i=0; i<numSequences; i++) {
            // Update progress every 256 sequences
            if((i & 0x000000FF) == 0) {
                if(progressListener.setProgress(i, numSequences)) {
                    return;
                }
            }
            // The reference sequence adds no coverage.
            if(retriever.isReferenceSequnece(i)) {
                continue;
            }
            SequenceCharSequence sequence = retriever.getSequenceCharSequence(i);
            // For example, leading gaps 5 and trim 2 give start 7, and trailing gaps at 100 with
            // trim 3 give end 97, so columns 7 to 96 are counted. If end is at or below start,
            // nothing is counted.
            int start = sequence.getLeadingGapsLength() + retriever.getLeadingTrimLength(i);
            int end = sequence.getTrailingGapsStartIndex() - retriever.getTrailingTrimLength(i); //exclusive end index
            boolean isReversed = retriever.isReversedSequence(i);
            if(compactCoverage != null) {
                boolean foundOverflow = false;
                for (int currentColumnIndex = start; currentColumnIndex < end; currentColumnIndex++) {
                    // Adding 4 leaves the two flag bits untouched.
                    compactCoverage[currentColumnIndex] += 4;

                    // The whole current sequence finishes in the char array before widening, so a
                    // column ends at most 4 past the limit plus flags, still within char range.
                    if(compactCoverage[currentColumnIndex] > OVERFLOW_LIMIT) {
                        foundOverflow = true;
                    }

                    if(isReversed) {
                        compactCoverage[currentColumnIndex] |= REVERSE_FLAG;
                    }
                    else {
                        compactCoverage[currentColumnIndex] |= FORWARD_FLAG;
                    }
                }

                if(foundOverflow) {
                    // The copied values keep their flags, and later sequences take the int branch.
                    wideCoverage = new int[seqLength];
                    for(int j=0; j<seqLength; j++) {
                        wideCoverage[j] = compactCoverage[j];
                    }
                    compactCoverage = null;
                }
            }
            else {  //We are using 32bit ints instead of 16bit chars for coverage
                for (int currentColumnIndex = start; currentColumnIndex < end; currentColumnIndex++) {
                    wideCoverage[currentColumnIndex] += 4;
                    if(isReversed) {
                        wideCoverage[currentColumnIndex] |= REVERSE_FLAG;
                    }
                    else {
                        wideCoverage[currentColumnIndex] |= FORWARD_FLAG;
                    }
                }
            }
        }

        //compute other bits for SequenceCoverage object
        maxCoverage = 0;
        hasBothStrands = false;
        if(compactCoverage != null) {
            for (int j = 0; j < seqLength; j++) {
                // Both low bits set means forward and reverse coverage meet in this column.
                if ((compactCoverage[j] & 0x03) == 0x03) {
                    hasBothStrands = true;
                }
                if(compactCoverage[j] > maxCoverage) {
                    maxCoverage = compactCoverage[j];
                }
            }
        }
        else {
            for (int j = 0; j < seqLength; j++) {
                if ((wideCoverage[j] & 0x03) == 0x03) {
                    hasBothStrands = true;
                }
                if(wideCoverage[j] > maxCoverage) {
                    maxCoverage = wideCoverage[j];
                }
            }
        }
        // The comparison above ran on raw values including flags; dividing by four drops them, so
        // a stored 31 (7*4+3) gives 7.
        maxCoverage /= 4;
    }

    /**
     * Returns the number of bases that overlap the base at column
     * @param column The column index.
     * @return The number of overlapping bases
     */
    public int getCoverage(int column) {
        if(summary != null) {
            return summary.getCoverage(column);
        }
        else if(compactCoverage != null) {
            // Shifting out the flag bits turns a stored 23 into a depth of 5.
            return compactCoverage[column] >>> 2;
        }
        return wideCoverage[column] >>> 2;
    }

    public SequenceListSummary.Coverage getCoverageRange(int startColumn, int endColumnExclusive) {
        if(endColumnExclusive <= startColumn) {
            // An empty or inverted range yields all zeros and no mixed strands.
            return new SequenceListSummary.Coverage(0, 0, 0, false);    
        }
        if(summary != null) {
            return summary.getCoverage(startColumn, endColumnExclusive);
        }
        boolean allBoth = true;
        long total = 0;
        int min = Integer.MAX_VALUE;
        int max = 0;
        char[] coverage = compactCoverage;
        int[] wideCoverage1 = wideCoverage;
        if(coverage != null) {
            for(int i = startColumn; i < endColumnExclusive; i++) {
                int value = coverage[i] >>> 2;
                // Stays true only if every column in the range has both flags.
                allBoth = allBoth && (coverage[i] & 0x03) == 0x03;
                total += value;
                min = Math.min(value, min);
                max = Math.max(value, max);
            }
        } else {
            for(int i = startColumn; i < endColumnExclusive; i++) {
                int value = wideCoverage1[i] >>> 2;
                allBoth = allBoth && (wideCoverage1[i] & 0x03) == 0x03;
                total += value;
                min = Math.min(value, min);
                max = Math.max(value, max);
            }
        }
        // Summing into a long keeps wide ranges from overflowing before the division.
        double mean = (double) total / (endColumnExclusive - startColumn);
        return new SequenceListSummary.Coverage(mean, min, max, allBoth);
    }

    public double getMeanCoverage(SequenceGraph.SequencePropertyRetriever propertyRetriever) {
        // Only the first call after computeCoverage does any work.
        computeStatistics(propertyRetriever);
        return meanCoverage;
    }

    public double getCoverageStandardDeviation(SequenceGraph.SequencePropertyRetriever propertyRetriever) {
        computeStatistics(propertyRetriever);
        return coverageStandardDeviation;
    }


    private void computeStatistics(SequenceGraph.SequencePropertyRetriever propertyRetriever) {
        if(statsComputed) {
            return;
        }
        // Set before the work starts, so repeat calls return the cached values.
        statsComputed = true;
        if(summary != null) {
            meanCoverage = summary.getCoverageMean();
            coverageStandardDeviation = summary.getCoverageStandardDeviation();
            return;
        }
        // Takes the width from whichever array is active.
        int length = compactCoverage != null ? compactCoverage.length : wideCoverage.length;

        int count = 0;
        long total = 0;

        int referenceSequenceIndex = propertyRetriever.getReferenceSequenceIndex();
        // A negative index means there is no reference, so only covered columns count.
        SequenceCharSequence referenceSequence = referenceSequenceIndex >= 0 ? propertyRetriever.getSequenceCharSequence(referenceSequenceIndex) : null;

        for(int i=0; i < length; i++) {
            int coverage = getCoverage(i);

            // Columns with coverage always count; columns without coverage count only
            // where a reference sequence exists and is not in its end gaps
            boolean assembledHere = coverage > 0 || (referenceSequence != null && !referenceSequence.isEndGap(i));

            if(assembledHere) {
                count++;
                total+=coverage;
            }
        }

        // If no column counts, 0/0.0 makes the mean NaN.
        double mean = total/(double)count;
        // Population deviation divides by count, not count minus one: depths 2 and 4 give mean 3,
        // squared differences 2, divided by 2 gives 1, and the square root is 1.
        if(count > 1) {
            double standardDeviation = 0;
            for(int i=0; i < length; i++) {
                int coverage = getCoverage(i);
                // Uses the same column rule as the first pass so that count and the sum of squares
                // match.
                boolean assembledHere = coverage > 0 || (referenceSequence != null && !referenceSequence.isEndGap(i));
                if(assembledHere) {
                    double diff = coverage - mean;
                    standardDeviation += (diff * diff);
                }

            }
            standardDeviation /= count;
            standardDeviation = Math.sqrt(standardDeviation);
            coverageStandardDeviation = standardDeviation;
        } else {
            coverageStandardDeviation = 0;
        }

        meanCoverage = mean;
    }
}
