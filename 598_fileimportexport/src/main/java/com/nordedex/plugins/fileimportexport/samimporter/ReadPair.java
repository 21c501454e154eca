package com.nordedex.plugins.fileimportexport.samimporter;

import net.sf.samtools.SAMRecord;

/**
 * Records the template size and orientation for a pair of reads.  This object can be reused for multiple pairs using
 * the {@link #addRecord(SAMRecord)} method.
 *
 */
class ReadPair {
    /**
     * Either accumulates observed insert sizes or, when the read group gives a predicted median,
     * always reports that fixed value.
     */
    InsertSizeStats stats;
    Orientation.OrientationTally orientationTally = new Orientation.OrientationTally();

    /**
     * -1 means the read group has no predicted median, so sizes are averaged from the records
     * added.
     */
    public ReadPair(int medianInsertSize) {
        stats = medianInsertSize == -1 ? new InsertSizeStats() : new InsertSizeStats.FixedInsertSize(medianInsertSize);
    }

    /**
     * Adds a record to this pair.  As one element of the pair is addeded after another, the average template size
     * for the pair is determined, as is the orientation.
     *
     * @param record some record from the pair
     */
    void addRecord(SAMRecord record) {
        Integer templateSize = record.getInferredInsertSize();
        if (templateSize != null) {
            // A zero inferred size is treated as mates at the same place. The record is not
            // counted towards the orientation tally.
            if (templateSize == 0) { //mates are identical
                //we can only say that the distance between the two is at least that of the read length
                int min = Math.abs(record.getAlignmentStart() - record.getMateAlignmentStart()) + record.getReadLength();
                stats.add(min);
            } else {
                orientationTally.add(record);
                stats.add(Math.abs(templateSize));
            }
        }
    }

    /**
     * Returns the insert size. If the size has never been set, this returns -1.
     *
     * @return the insert size.
     */
    int getInsertSize() {
        // The -1 sentinel passes through unchanged; any other average is rounded to the nearest
        // integer.
        float average = stats.average();
        return average == -1 ? -1 : Math.round(average);
    }

    /**
     * Returns the orientation of the read.  If the orientation as never been set, this returns
     * {@link Orientation#BOTH_FORWARD}.
     *
     * @return the read's orientation
     */
    Orientation getOrientation() {
        Orientation orientation = orientationTally.getOrientation();
        // Defaults to BOTH_FORWARD when the tally gives no orientation.
        return orientation == null ? Orientation.BOTH_FORWARD : orientation;
    }

    /**
     * Collects and averages insert sizes.
     *
     */
    private static class InsertSizeStats {
        /**
         * Kept as a long so summing many large insert sizes does not overflow before averaging.
         */
        long total = 0;
        int count = 0;

        void add(int templateSize) {
            count++;
            total += templateSize;
        }

        float average() {
            // Returns -1 when nothing was added, so callers can tell "no data" from a real
            // average.
            return count == 0 ? -1 : (float) total / count;
        }

        /**
         * Used when the read group gives a predicted median insert size. Observed sizes are
         * dropped, and that median is always reported.
         */
        private static class FixedInsertSize extends InsertSizeStats {
            private int fixedSize;

            FixedInsertSize(int size) {
                super();
                this.fixedSize = size;
            }

            @Override
            void add(int templateSize) {
                // the fixed size ignores observed sizes
            }

            @Override
            float average() {
                return fixedSize;
            }
        }
    }

}
