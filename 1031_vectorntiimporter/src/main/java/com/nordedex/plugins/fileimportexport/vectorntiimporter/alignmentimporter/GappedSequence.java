/*
 * Builds the gapped text of one sequence document for placement in an alignment. The constructor
 * reads the left and right trim lengths from "trimmed" annotations, then an interval line, the gap
 * rows and an orientation flag, in that stream order. Flagged sequences are reverse complemented
 * and their trim ends swapped before '-' characters are inserted at the gap positions, offset by
 * the left trim. The result is padded with terminal gaps to the given length, and any overhang
 * past either end is kept as leading or trailing gap counts.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

class GappedSequence {
    private final SequenceCharSequence gappedSequence;
    private int[] ends;
    private int leadingGaps;
    private int trailingGaps;

    GappedSequence(BufferedReader bufferedReader, SequenceDocument sequenceDocument, int sequenceLength) throws DocumentImportException, IOException {
        // Must be set before readGappedBases, which may swap its two entries.
        this.ends = trimmedEnds(sequenceDocument);

        SequenceAnnotationInterval interval = readInterval(bufferedReader);

        StringBuilder sequenceInSequenceOriginalOrientation = readGappedBases(bufferedReader, sequenceDocument);

        // Uses ends[0] after any swap from reverse complementing. Example: interval start 11 with
        // left trim 4 gives 6 gaps on the left; start 3 with trim 4 gives -2, stored as 2 leading
        // gaps and no left padding.
        int gapTrimmedOnLeft = interval.getMinimumIndex() - ends[0] - 1;
        if(gapTrimmedOnLeft < 0) {
            leadingGaps = -1 * gapTrimmedOnLeft;
            gapTrimmedOnLeft = 0;
        }
        // Example: length 100, gapped text 80, left padding 6 and no leading gaps leave 14 gaps on
        // the right; a negative result becomes the trailing gap count and no padding.
        int offSetRight = sequenceLength - sequenceInSequenceOriginalOrientation.length() - gapTrimmedOnLeft + leadingGaps;
        if(offSetRight < 0) {
            trailingGaps = -1 * offSetRight;
            offSetRight = 0;
        }
        gappedSequence = SequenceCharSequence.withTerminalGaps(
                gapTrimmedOnLeft,
                sequenceInSequenceOriginalOrientation,
                offSetRight
        );
    }

    /**
     * Field 1 equal to "1" on the line after the gap rows selects reverse-complement orientation.
     */
    private StringBuilder readGappedBases(BufferedReader bufferedReader, SequenceDocument sequenceDocument) throws DocumentImportException, IOException {
        int[] gapPositions = readGapPositions(bufferedReader);
        CharSequence sequenceString = sequenceDocument.getSequenceString();
        FieldReader qualifiers = new FieldReader(bufferedReader);
        if(qualifiers.stringAt(1).equals("1")) {
            sequenceString = SequenceUtilities.reverseComplement(sequenceString);
            int tmp = ends[0];
            ends[0] = ends[1];
            ends[1] = tmp;
        }
        StringBuilder gappedSequence = new StringBuilder(sequenceString);
        // Gaps go in list order into the already-gapped text, so each position counts the gaps
        // inserted before it; entries of -1 are skipped.
        for(int gapPos = 0; gapPos < gapPositions.length; gapPos++) {
            if(gapPositions[gapPos] != -1) {
                gappedSequence.insert(ends[0] + gapPositions[gapPos], "-");
            }
        }
        return gappedSequence;
    }

    CharSequence getSequence() {
        return gappedSequence;
    }

    int getLeadingGaps() {
        return leadingGaps;
    }

    int getTrailingGaps() {
        return trailingGaps;
    }

    /**
     * Start and end come from fields 7 and 8 of the next line.
     */
    private SequenceAnnotationInterval readInterval(BufferedReader bufferedReader) throws DocumentImportException, IOException {
        FieldReader reader = new FieldReader(bufferedReader);
        final int start = reader.intAt(7);
        final int end = reader.intAt(8);
        return new SequenceAnnotationInterval(start, end);
    }

    /**
     * Returns [left, right] lengths, each 0 unless a matching "trimmed" annotation exists. An
     * interval starting at base 1 counts as left; otherwise one ending at the last base counts as
     * right, so one covering the whole sequence counts as left only.
     */
    private static int[] trimmedEnds(SequenceDocument sequenceDocument) {
        int[] trimmedEnds = new int[]{0, 0};
        List<SequenceAnnotation> trimmedAnnotations = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "trimmed");
        for (SequenceAnnotation trimmedAnnotation : trimmedAnnotations) {
            SequenceAnnotationInterval interval = trimmedAnnotation.getIntervals().get(0);
            if(interval.getMinimumIndex() == 1) {
                trimmedEnds[0] = interval.getLength();
            }
            else if(interval.getMaximumIndex() == sequenceDocument.getSequenceLength()) {
                trimmedEnds[1] = interval.getLength();
            }
        }
        return trimmedEnds;
    }

    /**
     * Field 2 of the header line gives the gap count. Each gap row keeps field 2 only when field 3
     * is "1", otherwise -1, and is followed by one skipped line.
     */
    private static int[] readGapPositions(BufferedReader bufferedReader) throws DocumentImportException, IOException {
        int numGaps = new FieldReader(bufferedReader).intAt(2);
        final int[] positions = new int[numGaps];
        for(int i = 0; i < numGaps; i++) {
            FieldReader reader = new FieldReader(bufferedReader);
            positions[i] = "1".equals(reader.stringAt(3)) ?
                                    reader.intAt(2) : -1;
            VectorNtiUtils.skipLines(bufferedReader, 1);
        }
        return positions;
    }
}
