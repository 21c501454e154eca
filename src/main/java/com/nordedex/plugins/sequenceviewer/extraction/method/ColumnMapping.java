/*
 * Maps source indices to positions in an extracted result, where list entry i holds the source
 * index placed at position i and -1 marks a gap. markIndex records positions that are removed.
 * toMappedPosition then shifts a position left by the number of removed positions at or before it,
 * and returns -1 for a removed position or an index never placed.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.utilities.IntList;

import java.util.Arrays;

class ColumnMapping {

    private final int[] positions;
    private final int[] offsets;
    private int lastIndex = -1;
    final int maxIndex;

    ColumnMapping(IntList columns, boolean ignoreGaps) {
        int max = 0;
        for (int i = 0; i < columns.size(); i++) {
            int column = columns.get(i);
            if (ignoreGaps && column == -1) {
                continue;
            }
            if (column > max) {
                max = column;
            }
        }
        maxIndex = max;
        positions = new int[max + 1];
        Arrays.fill(positions, -1);

        // once a -1 entry has been seen (and gaps are ignored), later positions shift back by one
        boolean inGap = false;
        for (int i = 0; i < columns.size(); i++) {
            int column = columns.get(i);
            if (column == -1) {
                inGap = ignoreGaps;
                continue;
            }
            // With ignoreGaps, every position after the first -1 is lowered by exactly one,
            // however many -1 entries follow. Example: [3, -1, 5] gives positions[3]=0 and
            // positions[5]=1, or 2 without ignoreGaps.
            positions[column] = i - (inGap ? 1 : 0);
        }
        offsets = new int[columns.size()];
    }

    // records a removed index; offsets holds the running count of removed indices
    void markIndex(int index) {
        int offset = lastIndex == -1 ? 0 : offsets[lastIndex];
        for (int i = lastIndex + 1; i < index; i++) {
            offsets[i] = offset;
        }
        offsets[index] = offset + 1;
        lastIndex = index;
    }

    int getLength() {
        return positions.length;
    }

    private int countUpTo(int index) {
        if (lastIndex == -1) {
            return 0;
        }
        return offsets[index < lastIndex ? index : lastIndex];
    }

    int toMappedPosition(int index) {
        if (index >= positions.length) {
            return -1;
        }
        int position = positions[index];
        if (position == -1) {
            return -1;
        }
        if (startsNewColumn(position)) {
            return -1;
        }
        // Example with 2 and 4 marked: position 3 maps to 2, position 5 maps to 3, and position 4
        // returns -1.
        return position - countUpTo(position);
    }

    private boolean startsNewColumn(int index) {
        int count = countUpTo(index);
        return index == 0 ? count != 0 : count > countUpTo(index - 1);
    }
}
