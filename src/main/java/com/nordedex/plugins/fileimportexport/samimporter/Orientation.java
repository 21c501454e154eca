/*
 * Classifies the strand layout of a read pair using one record's own flags, its mate's flags and
 * their start positions, and tallies these classes to find the most common one. Each constant's
 * flags give the strands of first and second of pair, read in a frame mirrored where needed so
 * that the first of pair lies on the left.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import htsjdk.samtools.SAMRecord;

public enum Orientation {
    TOWARDS(true, false),
    BOTH_FORWARD(true, true),
    AWAY(false, true),
    BOTH_REVERSE(false, false);
    
    public final boolean firstForward;
    public final boolean secondForward;

    Orientation(boolean firstForward, boolean secondForward) {
        this.firstForward = firstForward;
        this.secondForward = secondForward;
    }

    public boolean firstAndSecondExpectedOnSameStrand() {
        return firstForward == secondForward;
    }

    public static Orientation getOrientation(SAMRecord head) {
        if(!head.getReadPairedFlag()) {
            return null;
        }
        boolean firstOfPair = head.getFirstOfPairFlag();
        if(!firstOfPair && !head.getSecondOfPairFlag()) {
            return null;
        }
        // True when the first of pair starts left of its mate, with the result inverted for a
        // second-of-pair record; equal starts count as not left for a first of pair and as left
        // for a second of pair.
        boolean forward = head.getAlignmentStart() < head.getMateAlignmentStart();
        if(!firstOfPair) {
            forward = !forward;
        }
        // Re-expressed as the strands of first and second of pair, whichever mate this record is.
        boolean readNegativeStrandFlag = firstOfPair ? head.getReadNegativeStrandFlag() : head.getMateNegativeStrandFlag();
        boolean mateNegativeStrandFlag = firstOfPair ? head.getMateNegativeStrandFlag() : head.getReadNegativeStrandFlag();
        // Example: first of pair forward at 100 with mate reverse at 300 gives TOWARDS; the same
        // strands with the first at 300 and the mate at 100 give AWAY, because mirroring flips
        // both strands.
        if(readNegativeStrandFlag) {
            if(mateNegativeStrandFlag){
                return forward ? BOTH_REVERSE : BOTH_FORWARD;
            } else {
                return forward ? AWAY : TOWARDS;
            }
        } else {
            if(mateNegativeStrandFlag) {
                return forward ? TOWARDS : AWAY; 
            } else {
                return forward ? BOTH_FORWARD : BOTH_REVERSE;
            }
        }
    }

    public static class OrientationCounts {
        /**
         * Indexed by each constant's ordinal.
         */
        int[] counts = new int[Orientation.values().length];
        
        public void addRecord(SAMRecord record) {
            Orientation orientation = Orientation.getOrientation(record);
            if(orientation != null) {
                counts[orientation.ordinal()]++;
            }
        }

        public void increment(int ordinal) {
            counts[ordinal]++;
        }

        /**
         * Returns null when nothing was counted; ties keep the earlier declared constant, because
         * only a strictly larger count replaces the current one.
         */
        public Orientation getMostFrequent() {
            Orientation maxOrientation = null;
            int maxOrientationCount = 0;
            for (Orientation orientation : Orientation.values()) {
                int count = counts[orientation.ordinal()];
                if(count > maxOrientationCount) {
                    maxOrientationCount = count;
                    maxOrientation = orientation;
                }
            }
            return maxOrientation;
        }
    }
}
