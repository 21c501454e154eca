/*
 * Builds the six text rows of the overhang preview for one junction between an insert on the left
 * and a vector on the right, either of which may be null. The constructor finds the overlapping
 * end from whichever document is present and sizes the number padding with OverhangExtent. It then
 * turns the overlap into an OverhangInfo with clamped left and right lengths. buildRows stacks a
 * described end, a label row, the two sequence rows, a bold label row and a bold description;
 * flipped swaps which document and label side go on top and which half of the sequence rows is
 * bold.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.preview;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.FragmentEnds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * {@link LayoutBuilder} is responsible for the layout of the drawing + helper methods.
 */
public class LayoutBuilder {

    private final NucleotideSequenceDocument leftDocument;
    private final NucleotideSequenceDocument rightDocument;
    private final int overlapLength;
    private final OverhangInfo overhangInfo;
    private final boolean flipped;

    public LayoutBuilder(NucleotideSequenceDocument insert, NucleotideSequenceDocument vector, boolean flipped) {
        this.leftDocument = insert;
        this.rightDocument = vector;
        this.flipped = flipped;
        // Uses the right end of the insert, or the left end of the vector when there is no insert.
        SequenceAnnotationInterval overlapInterval = overlapInterval();
        overlapLength = OverhangExtent.maxExtent(insert, vector, overlapInterval == null ? 0 : overlapInterval.getLength());
        overhangInfo = computeOverhang(overlapInterval);
    }

    private OverhangInfo computeOverhang(SequenceAnnotationInterval overlapInterval) {
        int intervalLength = overlapInterval == null ? 0 : overlapInterval.getLength();
        // Example: overlapLength 7 and interval length 4 give paddedHalf 5, max(5, 5) − 4 = 1.
        // overlapLength 12 with no interval gives max(8, 1) − 0 = 8.
        int totalSpan = Math.max(paddedHalf(overlapLength), intervalLength + 1) - intervalLength;
        // Each side is clamped to its document's length; a missing document gives 0.
        int leftLength  = clampLength(leftDocument, totalSpan);
        int rightLength = clampLength(rightDocument, totalSpan);
        // True when there is no interval, or when "interval runs leftToRight" differs from "insert
        // is absent". For example, an insert present with a leftToRight interval gives true.
        boolean directionFlipped = overlapInterval == null || (overlapInterval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) != (leftDocument == null);
        return new OverhangInfo(leftLength, intervalLength, rightLength, directionFlipped);
    }

    private int clampLength(NucleotideSequenceDocument overhang, int clampLength) {
        return Math.min(overhang == null ? 0 : overhang.getSequenceLength(), clampLength);
    }

    private SequenceAnnotationInterval overlapInterval() {
        if(leftDocument == null) {
           return new FragmentEnds(rightDocument).getLeftEnd();
        }
        return new FragmentEnds(leftDocument).getRightEnd();
    }

    public List<String> buildRows() {
        OverhangLabeler labeler = new OverhangLabeler(overhangInfo, overlapLength);
        OverhangLabels labels = new OverhangLabels(overhangInfo);
        List<String> headerRows = buildHeaderRows();
        // flipped swaps which document is described on top and which at the bottom.
        String leftPrimer = labeler.describe(!flipped, flipped ? rightDocument : leftDocument );
        String rightPrimer = labeler.describe(flipped, flipped ? leftDocument : rightDocument);
        return Arrays.asList(
                leftPrimer,
                wrapRow(labels.formatSide(!flipped)),
                headerRows.get(0),
                headerRows.get(1),
                bold(wrapRow(labels.formatSide(flipped))),
                bold(rightPrimer));

    }

    private String wrapIf(String s, boolean shouldWrap) {
        // Left halves (shouldWrap true) are bolded when flipped is true, right halves when it is
        // false.
        if(shouldWrap == flipped) {
            return bold(s);
        }
        return s;
    }

    private static String bold(String s) {
        return "<b>" + s + "</b>";
    }

    private List<String> buildHeaderRows() {
        List<String> result = new ArrayList<String>();
        List<String> left = leftRows();
        List<String> right = rightRows();
        result.add(joinRow(left.get(0), right.get(0)));
        result.add(joinRow(left.get(1), right.get(1)));
        return result;
    }

    private String joinRow(String left, String right) {
        // No separating space when either half is blank.
        String joiner = left.trim().length() == 0 || right.trim().length() == 0 ? "" : " ";
        return leftPad() + wrapIf(left, true) + joiner + wrapIf(right, false) + rightPad();
    }

    private List<String> rightRows() {
        if(rightDocument == null) {
           return rightDefaultRows();
        }
        return OverhangSequences.sequencesFor(false, rightDocument.getSequenceString().toUpperCase(), overhangInfo);
    }

    private List<String> leftRows() {
        if(leftDocument == null) {
           return leftDefaultRows();
        }

        return OverhangSequences.sequencesFor(true, leftDocument.getSequenceString().toUpperCase(), overhangInfo);
    }

    private List<String> leftDefaultRows() {
        List<String> result = defaultRows();
        // defaultRows is [padding, ""]; reversing puts the blank row first. The left side reverses
        // when not flipped, the right side when flipped.
        if(!overhangInfo.flipped) {
            Collections.reverse(result);
        }
        return result;
    }

    private List<String> rightDefaultRows() {
        List<String> result = defaultRows();
        if(overhangInfo.flipped) {
            Collections.reverse(result);
        }
        return result;
    }

    private List<String> defaultRows() {
        return Arrays.asList(PositionFormatter.format(
                overhangInfo.intervalLength * 2), ""
        );

    }

    private static int paddedHalf(int overlapWidth) {
        return overlapWidth/2 + 2;
    }

    private String leftPad() {
        // The two pads always sum to overlapLength − 1, for example 8 gives 3 and 4 and 7 gives 3
        // and 3.
        return PositionFormatter.format((overlapLength - 1)/2);
    }

    private String rightPad() {
        return PositionFormatter.format((overlapLength)/2);
    }

    private String wrapRow(String row) {
        return leftPad() + row + rightPad();
    }

}
