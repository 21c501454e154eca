package com.nordedex.plugins.fileimportexport.samimporter;

/**
 * Collects average first-read length, insert size and second-read length for a set of reads, so
 * their sum gives an expected template span.
 */
class ReadStats {
    
    static final ReadStats ALL = new ReadStats("All", -1); // -1 means no fixed insert size, it is averaged from the reads
    final String name;
    Accumulator insertSize;

    Accumulator firstStats = null;
    Accumulator secondStats = null;

    /**
     * Accumulates average read lengths and insert size.
     * @param name name of the stat being accumulated
     * @param fixedInsertSize can be any integer or -1 for no fixed value.
     *                        When not -1 this value is used instead of averaging the template lengths passed to add.
     */
    public ReadStats(String name, int fixedInsertSize) {
        this.name = name;
        this.insertSize = fixedInsertSize == -1 ? new Accumulator(): new Accumulator.Fixed(fixedInsertSize);
    }

    
    void add(Cigar cigar, boolean first, boolean reverse, Integer tLen) {
        if(first) {
            if(firstStats == null) {
                firstStats = new Accumulator();
            }
            // Reverse first reads add 0 but still count, so they pull the average down rather than
            // being skipped.
            firstStats.add(reverse ? 0 : cigar.getReadLength());
        }
        else {
            if(secondStats == null) {
                secondStats = new Accumulator();
            }
            // The opposite of the first-read rule: only reverse second reads contribute their
            // length.
            secondStats.add(reverse ? cigar.getReadLength() : 0);
        }

        // Only the first read of a pair feeds the insert size, so each template is counted once;
        // the sign of TLEN is dropped.
        if(tLen != null && first) {
            insertSize.add(Math.abs(tLen));
        }
    }

    int total() {
        return sum(firstStats, insertSize, secondStats);
    }

    /**
     * Any accumulator that has seen no values makes the whole sum -1, e.g. first 100, insert 300,
     * second empty gives -1 rather than 400. A null accumulator counts as 0.
     */
    int sum(Accumulator...accumulators) {
        int total = 0;
        for(Accumulator accumulator : accumulators) {
            int i = accumulator == null ? 0 : accumulator.average();
            if(i == -1) {
                return -1;
            }
            total += i;
        }
        return total;
    }

    private static class Accumulator {
        /**
         * A long total keeps many read lengths from overflowing; the average is truncated towards
         * zero, e.g. 7 over 2 gives 3.
         */
        long total = 0;
        int count = 0;

        void add(int i) {
            count++;
            total += i;
        }

        int average() {
            return count == 0 ? -1 : (int)(total / count);
        }

        /**
         * Ignores added values and always reports the fixed value, even with no values added.
         */
        private static class Fixed extends Accumulator {
            private int value;

            Fixed(int value) {
                this.value = value;
            }

            @Override
            void add(int i) {}

            @Override
            int average() {
                return value;
            }
        }
    }
}
