package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.ArrayListInteger;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Object that both processes SAM lines and keeps state on what it has found.  This is for the initial pass that
 * builds a lot of the state.
 *
 */
class SamLineProcessor {
    private ImmutableSequence.Builder builder;
    private Map<String, ReadGroup> readGroups;
    private final Map<String, ReferenceStats> referenceStats = new LinkedHashMap<String, ReferenceStats>();
    private int lineCount = 0;

    static class ReferenceStats {
        final String name;
        int maxPosition;
        ArrayListInteger positions = new ArrayListInteger();
        boolean sorted;
        String maxPositionName;
        private boolean skipSort = false;


        public ReferenceStats(String name) {
            this.name = name;
            maxPosition = 0;
            sorted = true;
        }

        /**
         * sorted only ever goes from true to false, as soon as a position is lower than the one
         * added before it; length is not used.
         */
        void addPosition(int position, int length, String readName) {
            if(!positions.isEmpty() && position < positions.get(positions.size() - 1)) {
                sorted = false;
            }
            positions.add(position);
            if(maxPosition < position) {
                maxPositionName = readName;
                maxPosition = position;
            }
        }

        // Sort positions by value, only on demand
        private void sortPositions() {
            // skipSort is never set true here, so only an already sorted list skips the sort.
            if(sorted || skipSort) {
                return;
            }
            Collections.sort(positions);
        }

        static int minBlockSize = 100_000;

        // Chooses a reasonable block size according to some heuristics
        int[] getBlockStarts() {
            // Block size is 1% of the position count, but at least minBlockSize; e.g. 5,000,000
            // positions give 50,000, raised to 100,000, so 50 blocks.
            int blockSizeBasedOnTotal = Math.max(((positions.size() - 1) / 100) + 1, minBlockSize);
            // Ceiling division; with no positions this gives 1 block, starting at 0.
            int blockCount = 1 + (positions.size() - 1)/blockSizeBasedOnTotal;
            int[] blockStarts = new int[blockCount];
            blockStarts[0] = 0;
            // Must sort before reading positions, because block starts are taken from the position
            // at each block boundary.
            sortPositions();

            for (int i = 1; i < blockCount; i++) {
                blockStarts[i] = positions.get(i * blockSizeBasedOnTotal);
            }
            return blockStarts;
        }
    }

    SamLineProcessor(ImmutableSequence.Builder builder, Map<String, ReadGroup> readGroups) {
        this.builder = builder;
        this.readGroups = readGroups;
    }

    /**
     * Reads without a CIGAR are still named and counted, but they add no reference position.
     */
    void processLine(String line) throws DocumentImportException {
        SamRecord record = new SamRecord(line);
        CigarString cigarString;
        if(record.cigar != null) {
            if(record.rname == null) {
                throw new DocumentImportException("Please report to nordedex that the following line failed to parse because of null reference name: " + line);
            }
            cigarString = new CigarString(record.cigar);
            int referenceLength = cigarString.getReferenceLength();
            // The start is moved back by the leading soft clip so clipped bases fall inside the
            // tracked range.
            recordAlignment(record.rname, record.pos - cigarString.getLeadingSoftClip(), referenceLength, record.qname);
        } else {
            cigarString = null;
        }

        SamFlags flags = new SamFlags(record.flags);
        // Paired reads get " 1" or " 2" appended so that both mates have different names.
        String name = record.qname + (flags.paired ? (flags.firstOfPair ? " 1" : " 2") : "");
        if(flags.paired) {
            String readGroupId = record.readGroup.id;
            ReadGroup readGroup = readGroups.get(readGroupId);
            if(readGroup == null) {
                readGroup = new ReadGroup(readGroupId, -1);
                // A null key means the header had no read groups and the map is the unmodifiable
                // default, so it is swapped for a mutable one and the default entry is dropped.
                if(readGroups.containsKey(null)) {
                    // The default read group map is immutable, so it is replaced by a new empty map
                    readGroups = new HashMap<String, ReadGroup>();
                }
                readGroups.put(readGroupId, readGroup);
            }
            if(cigarString != null && record.pos != null && record.matePos != null) {
                readGroup.addRead(cigarString, record.pos < record.matePos, !flags.reverseStrand, record.insertSize);
            }
        }
        builder.addName(name);
        lineCount++;
    }

    int getLineCount() {
        return lineCount;
    }

    Map<String, ReadGroup> getReadGroups() {
        return readGroups;
    }

    private void recordAlignment(String rname, int start, int length, String qname) {
        if(!referenceStats.containsKey(rname)) {
            referenceStats.put(rname, new ReferenceStats(rname));
            // The reference name is added to the builder only the first time it is seen.
            builder.addName(rname);
        }
        referenceStats.get(rname).addPosition(start, length, qname);
    }

    /**
     *
     * @return a "snapshot" copy of the stats.
     */
    public Map<String, ReferenceStats> getReferenceStats() {
        // This is a new map, so callers can change its key set without touching the stored stats.
        return new LinkedHashMap<>(referenceStats);
    }

    /**
     * @return true if there is only one reference, or there are fewer than 100000 lines and every reference is sorted.
     */
    public boolean isSingleReferenceOnly() {

        // True also for several references when there are under 100,000 lines and all are sorted,
        // so small sorted files are read in one pass.
        return referenceStats.size() == 1 || (lineCount < 100_000 && isAllSorted());
    }

    /**
     *
     * @return the max position of the unnamed "reference", or -1 if there is none
     */
    int getUnnamedMaxPosition() {
        return referenceStats.containsKey(null) ? referenceStats.get(null).maxPosition : -1;
    }

    /**
     *
     * @return true iff every reference has been found to be sorted by position
     */
    boolean isAllSorted() {
        for(ReferenceStats stats : referenceStats.values()) {
            if(!stats.sorted) {
                return false;
            }
        }
        return true;
    }
}
