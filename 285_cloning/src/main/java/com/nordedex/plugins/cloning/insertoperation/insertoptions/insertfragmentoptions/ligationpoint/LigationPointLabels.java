/*
 * Assembles six text rows that picture the junction between two sequence documents, either of
 * which may be null: a number row, a marker row, two rows of spaced bases, a second marker row and
 * a second number row. The constructor finds the junction interval, then the margin width overlap
 * from OverlapCalculator, then a LigationSpec that sizes everything else. spec depends on overlap,
 * so that order must stay. getLabels hands spec and overlap to LigationLabelFormatter,
 * LigationSiteLabeler and SequenceLabelBuilder, and pads every base and marker row by the same
 * half-overlap margins. When flipped is set, the outer rows come from the other document, and the
 * bolded rows and bases always belong to the same document.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.ligationpoint;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertEndFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LigationPointLabels {
    private final SequenceDocument leftDocument;
    private final SequenceDocument rightDocument;
    private final int overlap;
    private final LigationSpec spec;
    private final boolean flipped;

    public LigationPointLabels(SequenceDocument leftDocument, SequenceDocument rightDocument, boolean flipped) {
        this.leftDocument = leftDocument;
        this.rightDocument = rightDocument;
        this.flipped = flipped;
        // The interval comes from the end of the left document, or from the start of the right one
        // when there is no left document. Its length, or 0 when it is null, bounds how far
        // OverlapCalculator looks.
        SequenceAnnotationInterval interval = findLigationInterval();
        overlap = OverlapCalculator.maxOverlap(leftDocument, rightDocument, interval == null ? 0 : interval.getLength());
        this.spec = createSpec(interval);
    }

    private LigationSpec createSpec(SequenceAnnotationInterval interval) {
        int maxUp2base2 = interval == null ? 0 : interval.getLength();
        // offset is how many bases beyond the interval each side shows, and it is at least 1.
        // Overlap 5 with interval length 4 gives max(4, 5) - 4 = 1; overlap 9 with length 2 gives
        // max(6, 3) - 2 = 4.
        int offset = Math.max(paddedHalf(overlap), maxUp2base2 + 1) - maxUp2base2;
        // Each side is capped at its document's length, and a missing document gives 0.
        int leftLength = clampLength(leftDocument, offset);
        int rightLength = clampLength(rightDocument, offset);
        // With a left document, forward means the interval runs leftToRight. With only a right
        // document the test is inverted, and no interval at all counts as forward.
        boolean forward = interval == null || (interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) != (leftDocument == null);
        return new LigationSpec(leftLength, maxUp2base2, rightLength, forward);
    }

    private int clampLength(SequenceDocument document, int offset) {
        return Math.min(document == null ? 0 : document.getSequenceLength(), offset);
    }

    private SequenceAnnotationInterval findLigationInterval() {
        if (leftDocument == null) {
            return new InsertEndFinder(rightDocument).findStartInterval();
        }
        return new InsertEndFinder(leftDocument).findEndInterval();
    }


    public List<String> getLabels() {
        LigationLabelFormatter formatter = new LigationLabelFormatter(spec, overlap);
        LigationSiteLabeler labeler = new LigationSiteLabeler(spec);
        List<String> fragmentLabels = pairLabels();
        // When not flipped, the first row holds the left document's numbers and the last row the
        // right's. Flipped swaps both the document and the side flag.
        String leftLabel = formatter.formatSide(!flipped, flipped ? rightDocument : leftDocument);
        String rightLabel = formatter.formatSide(flipped, flipped ? leftDocument : rightDocument);
        return Arrays.asList(
                leftLabel,
                wrapSequence(labeler.describe(!flipped)),
                fragmentLabels.get(0),
                fragmentLabels.get(1),
                bold(wrapSequence(labeler.describe(flipped))),
                bold(rightLabel));
    }

    /**
     * Bolds the left-hand text when flipped and the right-hand text otherwise, matching the
     * document whose rows getLabels bolds at the bottom.
     */
    private String boldIf(String text, boolean needRight) {
        if (needRight == flipped) {
            return bold(text);
        }
        return text;
    }

    private static String bold(String text) {
        return "<b>" + text + "</b>";
    }

    private List<String> pairLabels() {
        List<String> fragmentLabels = new ArrayList<String>();
        List<String> left = leftSequenceLabels();
        List<String> right = rightSequenceLabels();
        fragmentLabels.add(pairText(left.get(0), right.get(0)));
        fragmentLabels.add(pairText(left.get(1), right.get(1)));
        return fragmentLabels;
    }

    private String pairText(String left, String right) {
        // A space goes between the two halves only when both have visible characters, so a blank
        // side leaves no stray gap.
        String separator = (left.trim().length() == 0 || right.trim().length() == 0) ? "" : " ";
        return leftPad() + boldIf(left, true) + separator + boldIf(right, false) + rightPad();
    }

    private List<String> rightSequenceLabels() {
        if (rightDocument == null) {
            return rightDefaultLabels();
        }
        return SequenceLabelBuilder.buildLabels(false, rightDocument.getSequenceString().toUpperCase(), spec);
    }

    private List<String> leftSequenceLabels() {
        if (leftDocument == null) {
            return leftDefaultLabels();
        }
        return SequenceLabelBuilder.buildLabels(true, leftDocument.getSequenceString().toUpperCase(), spec);
    }

    /**
     * A missing document contributes a blank row of spec.overlapLength * 2 spaces and an empty
     * row. The left side reverses this pair when spec is not forward, and the right side reverses
     * it when spec is forward.
     */
    private List<String> leftDefaultLabels() {
        List<String> labels = defaultLabels();
        if (!spec.forward) {
            Collections.reverse(labels);
        }
        return labels;
    }

    private List<String> rightDefaultLabels() {
        List<String> labels = defaultLabels();
        if (spec.forward) {
            Collections.reverse(labels);
        }
        return labels;
    }

    private List<String> defaultLabels() {
        return Arrays.asList(Padding.spaces(spec.overlapLength * 2), "");
    }

    private static int paddedHalf(int overlap) {
        return overlap / 2 + 2;
    }

    /**
     * leftPad and rightPad together add overlap - 1 columns, split the same way as
     * LigationLabelFormatter.leftHalf and rightHalf, so the sequence and marker rows share the
     * number rows' margins.
     */
    private String leftPad() {
        return Padding.spaces((overlap - 1) / 2);
    }

    private String rightPad() {
        return Padding.spaces(overlap / 2);
    }

    private String wrapSequence(String sequence) {
        return leftPad() + sequence + rightPad();
    }
}
