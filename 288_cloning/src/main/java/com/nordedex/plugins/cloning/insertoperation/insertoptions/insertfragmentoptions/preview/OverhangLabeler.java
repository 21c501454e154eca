/*
 * Builds the label text for one overhang end in the preview. With no fragment, or when the
 * computed middle width is below 1, it falls back to a single formatted value from the overhang
 * count and this labeler's position. Otherwise it picks the left or right OverhangSpec from the
 * fragment and joins five parts: a left padding, the interval start, the middle width, the
 * interval end and a right padding.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.preview;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

class OverhangLabeler {

    private final OverhangInfo intervals;
    private final int position;

    OverhangLabeler(OverhangInfo intervals, int position) {
        this.intervals = intervals;
        this.position = position;
    }

    String describe(boolean leftEnd, NucleotideSequenceDocument frag) {
        if (frag == null) {
            // Fallback value (count - 1) * 2 + position; for example, 3 overhangs at position 1
            // give 5.
            return PositionFormatter.label((intervals.getCount() - 1) * 2 + position);
        }
        return describeRange(selectRange(leftEnd, frag));
    }

    String describeRange(OverhangSpec range) {
        final int intLeft = range.interval.getFrom();
        final int intRight = range.interval.getTo();
        // Subtracts a half of each boundary's formatted index from the range length. For example,
        // length 10, a left index of 5 (endHalf 2) and a right index of 4 (startHalf 1) leave a
        // width of 7.
        int positionLength = range.length - endHalf(PositionFormatter.index(intLeft)) - startHalf(PositionFormatter.index(intRight));
        if (positionLength < 1) {
            return PositionFormatter.label((intervals.getCount() - 1) * 2 + position);
        }
        return format(range.leftOffset, intLeft, positionLength, intRight, range.rightOffset);
    }

    private String format(int leftSide, int intLeft, int positionLength, int intRight, int rightSide) {
        // Each padding is shifted by this position's half minus the boundary index's half, using
        // startHalf on the left and endHalf on the right.
        String leftText = PositionFormatter.label(leftSide + startHalf(position) - startHalf(PositionFormatter.index(intLeft)));
        String leftValue = "" + intLeft;
        String positionText = PositionFormatter.label(positionLength);
        String rightValue = "" + intRight;
        String rightText = PositionFormatter.label(rightSide + endHalf(position) - endHalf(PositionFormatter.index(intRight)));
        return leftText + leftValue + positionText + rightValue + rightText;
    }

    private OverhangSpec selectRange(boolean leftEnd, NucleotideSequenceDocument frag) {
        return leftEnd ? OverhangSpec.forLeftEnd(frag, intervals) : OverhangSpec.forRightEnd(frag, intervals);
    }

    /**
     * Integer division truncates toward zero: startHalf(1) and startHalf(0) are both 0,
     * startHalf(4) is 1, and endHalf(5) is 2.
     */
    int startHalf(int from) {
        return (from - 1) / 2;
    }

    int endHalf(int to) {
        return to / 2;
    }
}
