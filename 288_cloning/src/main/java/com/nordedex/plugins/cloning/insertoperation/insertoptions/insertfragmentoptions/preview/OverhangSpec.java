/*
 * Holds the offsets, source interval and middle-mark length used to draw one end of an overhang.
 * The two factories mirror each other: the left end takes its interval from the far end of the
 * overhang and the right end from its start. Both compute length with the same 2n − 3 rule as the
 * label marks.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.preview;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

class OverhangSpec {
    final int leftOffset;
    final int rightOffset;
    final int length;
    final SequenceAnnotationInterval interval;

    private OverhangSpec(int leftOffset, int rightOffset, SequenceAnnotationInterval interval, int length) {

        this.leftOffset = leftOffset;
        this.rightOffset = rightOffset;
        this.interval = interval;
        this.length = length;
    }

    static OverhangSpec forLeftEnd(NucleotideSequenceDocument overhang, OverhangInfo overhangInfo) {
        SequenceAnnotationInterval interval = PositionResolver.resolveRight(overhang, overhangInfo.leftSpan());
        return new OverhangSpec(0, overhangInfo.rightLength * 2, interval, offsetFor(overhangInfo.leftSpan()));
    }

    private static int offsetFor(int n) {
        // Example: n = 3 gives 3; n = 1 gives −1.
        return 2 * n - 3;
    }

    static OverhangSpec forRightEnd(NucleotideSequenceDocument overhang, OverhangInfo overhangInfo) {
        SequenceAnnotationInterval interval = PositionResolver.resolveLeft(overhang, overhangInfo.rightSpan());
        return new OverhangSpec(overhangInfo.leftLength * 2, 0, interval, offsetFor(overhangInfo.rightSpan()));
    }
}
