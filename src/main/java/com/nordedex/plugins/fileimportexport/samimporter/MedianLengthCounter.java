/*
 * Tracks a median of integer lengths. The first 1000 values are kept in an array, and from the
 * 1001st value on all values go into a histogram of one million buckets. getMedian computes the
 * median once, caches it and discards the stored values, so all add calls must come before it.
 * FixedMedian ignores added values and always reports its fixed number.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Arrays;

/**
 * This starts off keeping an array of the lengths and follows it up with a histogram, for memory efficiency.
 */
class MedianLengthCounter {
    private int[] counts = null;
    private int[] lengths = new int[1000];
    private int count = 0;
    private int median = -1;

    void add(int length) throws DocumentImportException {
        if(lengths == null) {
            addToHistogram(length);
        } else if(count == 1000) {
            counts = new int[1000000];
            for (int l : lengths) {
                addToHistogram(l);
            }
            addToHistogram(length);
            lengths = null;
        } else {
            lengths[count] = length;
        }
        count++;
    }

    private void addToHistogram(int length) {
        // Values of one million or more are all counted in the top bucket.
        if(length < 1000000) {
            counts[length]++;
        } else {
            counts[counts.length - 1]++;
        }
    }

    int getMedian() {
        if(median == -1) {
            if(lengths == null) {
                // Returns the smallest length at which the running count exceeds half the total,
                // e.g. 1001 values give the 501st smallest.
                int count = 0;
                int half = this.count / 2;
                for (int i = 0; i < counts.length; i++) {
                    count += counts[i];
                    if(count > half) {
                        median = i;
                        break;
                    }
                }
                counts = null;
            } else if(count == 0) {
                // With no values, the median defaults to 300.
                median = 300;
            } else {
                Arrays.sort(lengths, 0, count);
                // An even count averages the two middle values with integer division, e.g. 200,
                // 300, 350 and 410 give 325.
                if (count % 2 == 0) {
                    median = (lengths[count / 2] + lengths[(count / 2) - 1]) / 2;
                } else {
                    median = lengths[count / 2];
                }
                lengths = null;
            }
            if(median == -1) {
                throw new IllegalStateException("Couldn't find median read length");
            }
        }
        return median;
    }

    static class FixedMedian extends MedianLengthCounter {
        private int fixedLength;

        FixedMedian(int fixedLength) {
            this.fixedLength = fixedLength;
        }

        @Override
        void add(int length) { }

        @Override
        int getMedian() {
            return fixedLength;
        }
    }
}
