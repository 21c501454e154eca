/*
 * A static helper that parses a SnapGene "from-to" range string into an annotation interval. When
 * the range wraps past the origin, the end is extended by the sequence length.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import org.apache.commons.lang3.StringUtils;

public class IntervalParser {

    private IntervalParser() {}

    public static SequenceAnnotationInterval parseInterval(String range, SequenceAnnotationInterval.Direction direction, int length) throws NumberFormatException {
        // StringUtils.split merges adjacent separators and ignores leading ones, so "5--9" and
        // "-5-9" both give two parts.
        String[] rangeSplit = StringUtils.split(range, '-');
        if (rangeSplit.length != 2) {
            return null;
        }
        int from = Integer.parseInt(rangeSplit[0]);
        int to = Integer.parseInt(rangeSplit[1]);
        // A range that wraps around the origin ends past the sequence length
        if (to < from){
            // For example, "90-10" on a 100-base sequence becomes 90 to 110.
            to += length;
        }
        return new SequenceAnnotationInterval(from, to, direction);
    }
}
