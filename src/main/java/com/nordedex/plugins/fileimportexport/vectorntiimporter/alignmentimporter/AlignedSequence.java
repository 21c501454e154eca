/*
 * Builds one read's row of a contig alignment from a pipe-delimited record and the full sequence
 * it came from. The constructor reads three parts in stream order: an interval line, a gap table
 * and a strand line. It inserts the listed gaps into the sequence, reverse-complemented for
 * reverse reads, and pads the result with terminal gaps to the contig length. Any overhang past
 * either contig end is not padded; it is kept as counts in leadingGaps and trailingGaps.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.PipeDelimitedLine;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.IOException;

class AlignedSequence {

    private final SequenceCharSequence sequence;
    /**
     * Trimmed lengths at the start [0] and the end [1]. readGappedSequence swaps them for reverse
     * reads before the constructor reads index 0.
     */
    private int[] trimOffsets;
    private int leadingGaps;
    private int trailingGaps;

    AlignedSequence(BufferedReader reader, SequenceDocument fullSequence, int contigLength) throws DocumentImportException, IOException {

        trimOffsets = findTrimmedLengths(fullSequence);

        // Read before the gapped sequence because its line comes first in the stream.
        SequenceAnnotationInterval interval = readInterval(reader);

        StringBuilder ungappedSequence = readGappedSequence(reader, fullSequence);

        // Turns the 1-based start into a 0-based index past the leading trim. For example, minimum
        // 5 with 2 trimmed gives 2. Minimum 1 with 3 trimmed gives -3, which is stored as 3
        // leading gaps and clamped to 0.
        int startIndexInSequence = interval.getMinimumIndex() - trimOffsets[0] - 1;
        if(startIndexInSequence < 0) {
             leadingGaps = -1 * startIndexInSequence;
             startIndexInSequence = 0;
        }
        // For example, contig length 100, gapped length 90 and start 2 give 8 trailing gaps. A
        // negative result is stored as trailingGaps, and no padding is added.
        int numTrailingGaps = contigLength - ungappedSequence.length() - startIndexInSequence + leadingGaps;
        if(numTrailingGaps < 0) {
            trailingGaps = -1 * numTrailingGaps;
            numTrailingGaps = 0;
        }
        sequence = SequenceCharSequence.withTerminalGaps(startIndexInSequence, ungappedSequence, numTrailingGaps);
    }

    private StringBuilder readGappedSequence(BufferedReader reader, SequenceDocument fullSequence) throws DocumentImportException, IOException {
        int[] gapPositions = readGapPositions(reader);

        CharSequence originalSequence = fullSequence.getSequenceString();
        PipeDelimitedLine line = new PipeDelimitedLine(reader);
        boolean reverse = line.getToken(1).equals("1");


        if(reverse) {
            // gaps go into the reverse complement, so the trimmed lengths at both ends swap too
            originalSequence = SequenceUtilities.reverseComplement(originalSequence);
            int swap = trimOffsets[0];
            trimOffsets[0] = trimOffsets[1];
            trimOffsets[1] = swap;
        }

        StringBuilder ungappedSequence = new StringBuilder(originalSequence);
        // Gaps go in one at a time in table order, so each later position counts the earlier
        // inserts. For example, "ACGT" with no trim and positions 1 then 3 gives "A-CGT", then
        // "A-C-GT".
        for(int i = 0; i < gapPositions.length; i++) {
            if(gapPositions[i] != -1) {
                int position = trimOffsets[0] + gapPositions[i];
                if(position > ungappedSequence.length())
                    throw new DocumentImportException("Tried to insert gap at index " + position
                            + " but there are only " + ungappedSequence.length() + "bases/residues in the ungapped sequence");
                ungappedSequence.insert(position, "-");
            }
        }
        return ungappedSequence;
    }

    CharSequence getSequence() {
        return sequence;
    }

    int getLeadingGaps() {
        return leadingGaps;
    }

    int getTrailingGaps() {
        return trailingGaps;
    }

    private SequenceAnnotationInterval readInterval(BufferedReader reader) throws DocumentImportException, IOException {
        PipeDelimitedLine line = new PipeDelimitedLine(reader);
        return new SequenceAnnotationInterval(line.getIntToken(7), line.getIntToken(8));
    }

    private static int[] findTrimmedLengths(SequenceDocument fullSequence) {
        int[] trimmedLengths = new int[] { 0, 0 };
        // Only the first interval of each annotation counts. One starting at 1 sets the leading
        // length; otherwise one ending at the last base sets the trailing length. Other intervals
        // are ignored, and a later match on the same end overwrites an earlier one.
        for(SequenceAnnotation trimmedAnnotation : SequenceUtilities.getAnnotationsOfType(fullSequence, "trimmed", false)) {
            SequenceAnnotationInterval interval = trimmedAnnotation.getIntervals().get(0);
            if(interval.getMinimumIndex() == 1) {
                trimmedLengths[0] = interval.getLength();
            }
            else if(interval.getMaximumIndex() == fullSequence.getSequenceLength()) {
                trimmedLengths[1] = interval.getLength();
            }
        }
        return trimmedLengths;
    }

    private static int[] readGapPositions(BufferedReader reader) throws DocumentImportException, IOException {
        int numGaps = new PipeDelimitedLine(reader).getIntToken(2);
        int[] gaps = new int[numGaps];
        // each gap entry is followed by one line that is skipped; -1 marks an entry that is not a gap
        for(int i = 0; i < numGaps; i++) {
            PipeDelimitedLine line = new PipeDelimitedLine(reader);
            gaps[i] = "1".equals(line.getToken(3)) ? line.getIntToken(2) : -1;
            VectorNtiUtilities.skipLines(reader, 1);
        }
        return gaps;
    }
}
