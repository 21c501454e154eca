/*
 * Maps indices through a list of positions in which -1 marks a gap, and shifts each mapped result
 * back by a frame offset that grows with every call to advance. The constructor builds a reverse
 * table from position value to list index. advance must then be called with increasing start
 * positions, and mapIndex reads both tables.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.utilities.IntList;

import java.util.Arrays;

class FrameMapper {

    final int maxIndex;
    private final int[] positions, frameOffsets;
    private int lastIndex;

    FrameMapper(IntList positions, boolean removeGaps) {
        int max = 0;
        for(int i = 0; i < positions.size(); i++) {
            int pos = positions.get(i);
            if(!removeGaps || pos != -1) {
                if(pos > max) {
                    max = pos;
                }
            }
        }
        maxIndex = max;
        this.positions = new int[maxIndex + 1];
        Arrays.fill(this.positions, -1);
        this.lastIndex = -1;

        // once a gap entry (-1) has been seen, later indices shift back by one when gaps are removed
        boolean skip = false;
        for(int i = 0; i < positions.size(); ++i) {
            int pos = positions.get(i);
            if(pos == -1) {
                skip = removeGaps;
            } else {
                // Example: positions [0, -1, 1, 2] give the table [0, 1, 2] with removeGaps and
                // [0, 2, 3] without it.
                this.positions[pos] = i - (skip ? 1 : 0);
            }
        }
        frameOffsets = new int[positions.size()];
    }

    /**
     * Fills the offsets after the last start with the current offset and gives startPos one more.
     * After advance(3), indices 0 to 2 hold 0 and index 3 holds 1.
     */
    void advance(int startPos) {
        int offset = lastIndex == -1 ? 0 : frameOffsets[lastIndex];
        for(int i = lastIndex + 1; i < startPos; ++i) {
            frameOffsets[i] = offset;
        }
        frameOffsets[startPos] = offset + 1;
        lastIndex = startPos;
    }

    int getLength() {
        return positions.length;
    }

    private int frameAt(int index) {
        if(lastIndex == -1) {
            return 0;
        }
        // Positions past the last start share that start's offset.
        return frameOffsets[index < lastIndex ? index : lastIndex];
    }

    /**
     * Returns -1 past the table, for values not present, and at a start position. Otherwise it
     * returns the table entry minus its offset: after advance(3), an entry of 5 maps to 4.
     */
    int mapIndex(int index) {
        if(index >= positions.length) {
            return -1;
        }
        int pos = positions[index];
        if(pos == -1) {
            return -1;
        }
        if(isBoundary(pos)) {
            return -1;
        }
        return pos - frameAt(pos);
    }

    private boolean isBoundary(int pos) {
        int offset = frameAt(pos);
        return pos == 0 ? offset != 0 : offset > frameAt(pos - 1);
    }
}
