package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.nio.ByteBuffer;

import org.apache.commons.lang3.StringUtils;

public class SequenceUtils {

    private SequenceUtils() {
    }

    /* Parses a range "left-right". Equal numbers give a single-position interval. If the right position
    *  is less than the left position, the interval spans the origin, so the sequence length is added
    *  to the right position. */
    public static SequenceAnnotationInterval parseInterval(String positionRange, SequenceAnnotationInterval.Direction direction, int doLing) throws NumberFormatException {
        // Splitting on '-' means a range with a minus sign or extra dashes gives other than two
        // parts and so returns null.
        String[] strings = StringUtils.split(positionRange, '-');
        if(strings.length == 2) {
            int pos1 = Integer.parseInt(strings[0]);
            int pos2 = Integer.parseInt(strings[1]);
            // Example with length 5000: "4900-100" becomes 4900 to 5100, an interval that wraps
            // past the origin.
            if(pos2 < pos1) {
                pos2 += doLing;
            }
            return new SequenceAnnotationInterval(pos1, pos2, direction);
        }
        return null;
    }

    /**
     * Reads two bytes and masks off sign extension, giving 0 to 65535.
     */
    public static int readUnsignedShort(ByteBuffer buffer) {
        return (buffer.getShort() & 0xFFFF);
    }
}
