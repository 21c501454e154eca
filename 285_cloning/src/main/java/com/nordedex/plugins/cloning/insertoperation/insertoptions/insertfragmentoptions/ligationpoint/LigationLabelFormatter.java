/*
 * Builds the row of position numbers for one side of a junction: the two ends of a LigationEnd
 * interval are printed centred on the first and last base columns, with spaces between and around
 * them. When there is no document, or when the numbers would collide, it returns a row of
 * (totalSpan() - 1) * 2 + overlap spaces instead.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.ligationpoint;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

class LigationLabelFormatter {
    private final LigationSpec spec;
    private final int overlap;

    LigationLabelFormatter(LigationSpec spec, int overlap) {
        this.spec = spec;
        this.overlap = overlap;
    }

    String formatSide(boolean left, SequenceDocument document) {
        if (document == null) {
            return Padding.spaces((spec.totalSpan() - 1) * 2 + overlap);
        }
        LigationEnd end = pickEnd(left, document);
        return formatEnd(end);
    }

    String formatEnd(LigationEnd end) {
        int wrapFrom = end.interval.getFrom();
        int wrapTo = end.interval.getTo();
        // leftHalf and rightHalf split a width w into the columns before and after a centre column
        // (w = 4 gives 1 and 2). middle is therefore end.length minus the part of each number that
        // reaches into the gap. With length 7 and number widths 4 and 3, middle = 7 - 2 - 1 = 4.
        int middle = end.length - rightHalf(Padding.widthOf(wrapFrom)) - leftHalf(Padding.widthOf(wrapTo));
        if (middle < 1) {
            return Padding.spaces((spec.totalSpan() - 1) * 2 + overlap);
        }
        return formatJoin(end.startOffset, wrapFrom, middle, wrapTo, end.endOffset);
    }

    private String formatJoin(int startOffset, int wrapFrom, int middle, int wrapTo, int endOffset) {
        // The leftHalf(overlap) term matches the leftPad that LigationPointLabels puts on the
        // sequence rows, so each number's centre lines up with its base.
        String leftPad = Padding.spaces(startOffset + leftHalf(overlap) - leftHalf(Padding.widthOf(wrapFrom)));
        String wrapFromLabel = "" + wrapFrom;
        String middleLabel = Padding.spaces(middle);
        String wrapToLabel = "" + wrapTo;
        String rightPad = Padding.spaces(endOffset + rightHalf(overlap) - rightHalf(Padding.widthOf(wrapTo)));
        return leftPad + wrapFromLabel + middleLabel + wrapToLabel + rightPad;
    }

    private LigationEnd pickEnd(boolean left, SequenceDocument document) {
        return left ? LigationEnd.fromLeft(document, spec) : LigationEnd.fromRight(document, spec);
    }

    int leftHalf(int length) {
        return (length - 1) / 2;
    }

    int rightHalf(int length) {
        return length / 2;
    }
}
