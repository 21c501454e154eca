/*
 * Models a stretch of gap of known length between contig pieces, parsed from text such as gap(N)
 * or gap(unkN); it adds to length totals but has no name or interval, so annotation code must skip
 * it.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

public class ContigGap extends ContigComponent {
    private final int length;

    public ContigGap(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return "gap:" + length;
    }

    static ContigGap parse(String text) {
        // Cuts the leading "gap(" and the trailing ")": "gap(unk100)" gives "unk100", the "unk" is
        // dropped, and parseInt yields 100.
        String numberString = text.substring("gap(".length(), (text.length() - ")".length()));
        if (numberString.startsWith("unk")) {
            numberString = numberString.substring("unk".length());
        }
        int gapSize = Integer.parseInt(numberString);
        return new ContigGap(gapSize);
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public SequenceAnnotationInterval getInterval() {
        throw new IllegalArgumentException("Shouldn't call this on a gap");
    }
}
