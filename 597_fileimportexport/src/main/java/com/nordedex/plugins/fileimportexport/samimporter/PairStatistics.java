/*
 * Gathers pairing statistics for one read group, namely the span averages on each side, the insert
 * size and the orientation counts. These are used to estimate the length of a pair and the
 * expected mate orientation. Averages report -1 while empty, and that value spreads through
 * estimateLength as "unknown". A predicted insert size from the read group replaces the measured
 * average with a fixed value.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import net.sf.samtools.Cigar;
import net.sf.samtools.SAMRecord;

class PairStatistics {

    /**
     * Mean of the added values, or -1 when nothing has been added; sumAverages treats -1 as "no
     * estimate".
     */
    private static class RunningAverage {
        long total = 0;
        int count = 0;
        void add(int val) {
            count++;
            total += val;
        }

        float average() {
            return count == 0 ? -1 : (float)total / (float)count;
        }

        /**
         * Ignores every sample and always reports the value it was built with.
         */
        private static class FixedAverage extends RunningAverage {
            private int value;
            FixedAverage(int value) {
                this.value = value;
            }

            @Override
            void add(int val) {
            }

            @Override
            float average() {
                return value;
            }
        }
    }

    RunningAverage forwardSpans = null;
    RunningAverage reverseSpans = null;
    RunningAverage insertSizes;
    Orientation.Counter orientationCounter = new Orientation.Counter();

    public PairStatistics(int predictedInsertSize) {
        // -1 means the read group gave no predicted size, so sizes are averaged from the records.
        insertSizes = predictedInsertSize == -1 ? new RunningAverage() : new RunningAverage.FixedAverage(predictedInsertSize);
    }

    /**
     * first marks the mate that starts to the left, as ReferenceCollector passes it. A forward
     * left read adds span 0 and a reverse one adds its read length; the right read does the
     * opposite.
     */
    void addRecord(Cigar cigar, boolean first, SAMRecord record) {
        boolean forward = !record.getReadNegativeStrandFlag();
        Integer insertSize = record.getInferredInsertSize();
        orientationCounter.add(record);
        if(first) {
            if(forwardSpans == null) {
                forwardSpans = new RunningAverage();
            }
            forwardSpans.add(forward ? 0 : cigar.getReadLength());
        } else {
            if(reverseSpans == null) {
                reverseSpans = new RunningAverage();
            }
            reverseSpans.add(forward ? cigar.getReadLength() : 0);
        }
        // The insert size is taken only from the left mate so each pair counts once, and its
        // absolute value is used because the sign depends on which mate reports it.
        if(insertSize != null && first) {
            insertSizes.add(Math.abs(insertSize));
        }
    }

    /**
     * Sum of the forward span, insert size and reverse span averages. For example, 0 + 300 + 100
     * gives 400. The result is -1 if any present average is empty.
     */
    int estimateLength() {
        return sumAverages(forwardSpans, insertSizes, reverseSpans);
    }

    int sumAverages(RunningAverage... averages) {
        float total = 0;
        for(RunningAverage average : averages) {
            // A side that never received a record is null and adds 0 instead of making the result
            // unknown.
            float value = average == null ? 0 : average.average();
            if(value == -1) {
                return -1;
            }
            total += value;
        }
        return Math.round(total);
    }

    /**
     * Falls back to BOTH_FORWARD when the counter has decided on no orientation, so callers get a
     * non-null result from this method.
     */
    Orientation getOrientation() {
        Orientation orientation = orientationCounter.getOrientation();
        if(orientation == null) {
            return Orientation.BOTH_FORWARD;
        }
        return orientation;
    }
    
}
