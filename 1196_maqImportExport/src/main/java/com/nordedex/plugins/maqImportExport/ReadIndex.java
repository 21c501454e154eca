package com.nordedex.plugins.maqImportExport;

import com.nordedex.utilities.h;

import java.util.Arrays;

/**
 * Hash index of reads by name, used to find the mate of a read.
 */
class ReadIndex {
    int bucketCount = 1000;
    h[] buckets;
    int[] slotOfRead;
    public interface NameLookup {
        String nameAt(int index);
    }
    private NameLookup names;

    public ReadIndex(int bucketCount, int readCount, NameLookup names) {
        this.bucketCount = bucketCount;
        this.names = names;
        buckets = new h[bucketCount];
        slotOfRead = new int[readCount];
        Arrays.fill(slotOfRead, -1);
    }

    public void add(int readIndex, String name) {
        int bucket = bucketOf(name);
        h reads = buckets[bucket];
        if (reads == null) {
            reads = new h();
            buckets[bucket] = reads;
        }
        slotOfRead[readIndex] = reads.size();
        reads.c(readIndex);
    }

    public boolean isIndexed(int readIndex) {
        return slotOfRead[readIndex] >= 0;
    }

    /**
     * Mate names hash alike because the reversed and /1 or /2 suffixes are stripped before
     * hashing.
     */
    private int bucketOf(String name) {
        if (name.endsWith(" (reversed)")) {
            // For this test we don't care if the read is reversed or not
            name = name.substring(0, name.length() - " (reversed)".length());
        }
        if (name.endsWith("/1") || name.endsWith("/2")) {
            name = name.substring(0, name.length() - 2);
        }
        int bucket = name.hashCode();
        // Maps a negative hash to a non-negative one without overflow: Integer.MIN_VALUE becomes
        // Integer.MAX_VALUE.
        if (bucket < 0) {
            bucket++;
            bucket = -bucket;
        }
        return bucket % bucketCount;
    }

    /**
     * @return read index of mate of read at this readIndex. -1 if not found.
     */
    public int findMate(int readIndex, String name, String baseName) {
        int bucket = bucketOf(name);
        h reads = buckets[bucket];

        int contigIndex = slotOfRead[readIndex];
        // Doubled so that alternating up and down steps reach the farthest slot on either side.
        int searchDistance = Math.max(contigIndex, reads.size() - contigIndex - 1);
        // Search alternately above and below the read's slot
        searchDistance *= 2;
        for (int i = 0; i < searchDistance; i++) {
            int otherIndex;
            if ((i & 1) == 0) {
                otherIndex = contigIndex + 1 + i / 2;
            } else {
                otherIndex = contigIndex - 1 - i / 2;
            }
            if (otherIndex < 0 || otherIndex >= reads.size()) {
                continue;
            }
            int otherRead = reads.a(otherIndex);
            String otherName = names.nameAt(otherRead);
            if (otherName.equals(name) || otherName.equals(baseName)) {
                return otherRead;
            }
        }
        return -1;
    }
}
