/*
 * Keeps an editable copy of a nucleotide graph's per-residue chromatogram positions and qualities,
 * and keeps them in step as residues are inserted into or deleted from the sequence. The residue
 * arrays cover only the stretch between the leading and trailing terminal gaps, so a residue index
 * is shifted down by leadingGaps before lookup. load fills all state from a reference graph, both
 * in the constructor and in replaceGraph. insertResidues and deleteResidues then rebuild the
 * arrays and adjust sequenceLength and both gap counts. insertedFlags marks entries created by
 * insertion, so later insertions take their quality from the nearest original entries.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;

public final class EditableNucleotideGraph implements ExtendedNucleotideGraph {
    /**
     * One array per channel; a channel's array may be null, and getChromatogramValue throws for
     * such a channel.
     */
    private int[][] chromatogramValues;
    /**
     * Both arrays are indexed from the first residue after the leading gaps, and either may be
     * null; gap entries inside them hold Integer.MIN_VALUE.
     */
    private int[] chromatogramPositions, sequenceQualities;
    private int chromatogramLength;
    private int sequenceLength;
    private int leadingGaps;
    private int trailingGaps;
    /**
     * Parallel to sequenceQualities and allocated only when qualities exist.
     */
    private boolean[] insertedFlags;
    private final boolean keepGaps;
    /**
     * When true, load checks the reference graph's validity before copying anything from it.
     */
    private final boolean validateChromatogram;

    public EditableNucleotideGraph(NucleotideGraphSequenceDocument refGraph, boolean keepGaps, boolean validateChromatogram) {
        this.keepGaps = keepGaps;
        this.validateChromatogram = validateChromatogram;
        load(refGraph);
    }

    /**
     * Gap counts are read only from an ExtendedNucleotideGraph; any other graph is treated as
     * having no terminal gaps. Positions and qualities are fetched only for the range from
     * leadingGaps to sequenceLength minus trailingGaps.
     */
    private void load(NucleotideGraphSequenceDocument refGraph) {
        if(refGraph instanceof ExtendedNucleotideGraph) {
            ExtendedNucleotideGraph extendedRefGraph = (ExtendedNucleotideGraph)refGraph;
            leadingGaps = extendedRefGraph.getLeadingGapsLength();
            trailingGaps = extendedRefGraph.getTrailingGapsLength();
        }
        else {
            leadingGaps = 0;
            trailingGaps = 0;
        }
        if(validateChromatogram) {
            DefaultNucleotideGraphSequence.checkChromatogramValidity(refGraph);
        }
        chromatogramLength = refGraph.getChromatogramLength();
        sequenceLength = refGraph.getSequenceLength();
        chromatogramValues = DefaultNucleotideGraph.getChromatogramValues(refGraph);
        chromatogramPositions = DefaultNucleotideGraph.getChromatogramPositionsForResidues(refGraph,leadingGaps,refGraph.getSequenceLength()-trailingGaps);
        sequenceQualities = DefaultNucleotideGraph.getSequenceQualities(refGraph,leadingGaps,refGraph.getSequenceLength()-trailingGaps);
        // Each load recreates the flags as all false, so marks from earlier insertions are
        // discarded.
        if(sequenceQualities != null) {
            insertedFlags = new boolean[sequenceQualities.length];
        }
    }

    public boolean hasChromatogramValues(int channel) {
        return chromatogramValues[channel] != null;
    }

    public boolean hasChromatogramPositionsForResidues() {
        return chromatogramPositions != null;
    }

    public boolean hasSequenceQualities() {
        return sequenceQualities != null;
    }

    public int getSequenceLength() {
        return sequenceLength;
    }

    public int getChromatogramLength() {
        return chromatogramLength;
    }

    public int getChromatogramValue(int channelIndex, int index) {
        if(chromatogramValues[channelIndex]== null) {
            throw new UnsupportedOperationException("No graph for nucleotide state # " + channelIndex);
        }
        return chromatogramValues[channelIndex][index];
    }

    /**
     * With leadingGaps 2, trailingGaps 1 and sequenceLength 10, indexes 2 to 8 map to entries 0 to
     * 6. Any other index gives Integer.MIN_VALUE.
     */
    public int getChromatogramPositionForResidue(int residueIndex) {
        if(residueIndex < leadingGaps || residueIndex >= sequenceLength - trailingGaps) {
            return Integer.MIN_VALUE;
        }
        return chromatogramPositions[residueIndex - leadingGaps];
    }

    public int getSequenceQuality(int residueIndex) {
        if(residueIndex < leadingGaps || residueIndex >= sequenceLength - trailingGaps) {
            return Integer.MIN_VALUE;
        }
        return sequenceQualities[residueIndex - leadingGaps];
    }

    /**
     * index is a position in the full sequence, terminal gaps included; an index past the end is
     * ignored. locoffset is the number of entries between the terminal gaps.
     */
    public void insertResidues(int index, CharSequence residues) {
        if(index > sequenceLength) {
            return;
        }
        SequenceCharSequence transformedResidues = SequenceCharSequence.valueOf(residues);
        // we're going to construct a new set of arrays to hold the extra entries
        int locoffset = (sequenceLength - leadingGaps - trailingGaps);

        // sequenceLength grows by the full text length, even when some of the text is absorbed
        // into the gap counts below.
        sequenceLength += residues.length();
        int offset;

        // adjust inserted indices and bases for leading and trailing gaps.
        if(index <= leadingGaps) {
            // inserted before any original bases
            offset = 0;
            // shift any new leading gaps to overall gaps
            int incomingLeadingGaps = transformedResidues.getLeadingGapsLength();
            // Gaps at the front of text inserted at or before the first residue only extend
            // leadingGaps. For example, inserting "--AC" at 0 with leadingGaps 3 gives leadingGaps
            // 5, index 2 and text "AC".
            if(incomingLeadingGaps > 0) {
                leadingGaps += incomingLeadingGaps;
                transformedResidues = transformedResidues.subSequence(incomingLeadingGaps,transformedResidues.length());
                index += incomingLeadingGaps;
            }
            // Continuing the example, newInsertions is 3. The three leading gaps that now sit
            // between "AC" and the old first residue are added to the inserted text, and
            // leadingGaps drops back to 2.
            int newInsertions = leadingGaps - index;
            // leading gaps after the insertion point become part of the inserted residues
            if(transformedResidues.length() > 0 && newInsertions > 0) {
                transformedResidues = SequenceCharSequence.withTerminalGaps(0, transformedResidues, newInsertions);
                leadingGaps = index;
            }
        }
        else {
            offset = index - leadingGaps;
        }
        // For an insertion at or past the last entry, the text's trailing gaps only extend
        // trailingGaps. Text made entirely of gaps is counted wholly as trailing gaps.
        if(offset >= locoffset) {
            // inserted after last nucleotide
            int incomingTrailingGaps = transformedResidues.getTrailingGapsLength();
            if(transformedResidues.getLeadingGapsLength() == transformedResidues.length()) {
                incomingTrailingGaps = transformedResidues.length();
            }
            if(incomingTrailingGaps > 0) {
                trailingGaps += incomingTrailingGaps;
                transformedResidues = transformedResidues.subSequence(0,transformedResidues.length() - incomingTrailingGaps);
            }
            // trailing gaps before the insertion point become part of the inserted residues
            int newInsertions = offset - locoffset;
            // Trailing gaps that lie between the last residue and the insertion point are moved
            // into the inserted text. offset is then pulled back to locoffset, so the new entries
            // sit directly after the last one.
            if(transformedResidues.length() > 0 && newInsertions > 0) {
                transformedResidues = SequenceCharSequence.withTerminalGaps(newInsertions, transformedResidues, 0);
                trailingGaps -= (offset - locoffset);
                offset -= newInsertions;
            }
        }
        // If every inserted character was absorbed as a terminal gap, only the counts change.
        if(transformedResidues.length() == 0) {
            return;
        }

        boolean useFlags = sequenceQualities != null;
        boolean usePositions = chromatogramPositions != null;
        // need to replace at least one of qualities or positions
        if(!useFlags && !usePositions) {
            return;
        }

        // oldLength comes from whichever array is present; the check above guarantees at least
        // one.
        int oldLength = chromatogramPositions != null ? chromatogramPositions.length : sequenceQualities.length;
        int newLength = transformedResidues.length();
        int[] newPositions = new int[oldLength + newLength];
        int[] newQualities = new int[oldLength + newLength];
        boolean[] newInsertedFlags = new boolean[oldLength + newLength];

        // copy entries before index
        for(int i = 0; i < offset; i++) {
            if(usePositions) {
                newPositions[i] = chromatogramPositions[i];
            }
            if(useFlags) {
                newQualities[i] = sequenceQualities[i];
                newInsertedFlags[i] = insertedFlags[i];
            }
        }

        // Searches outward from the insertion point for the nearest entries on each side with a
        // real position and quality, skipping gap entries that hold Integer.MIN_VALUE.
        int leftIndex = offset - 1;
        // scan back for something non-gappy
        while(leftIndex >= 0) {
            // skip entries without a position or quality
            if(chromatogramPositions != null && chromatogramPositions[leftIndex] == Integer.MIN_VALUE) {
                leftIndex--;
            }
            else if(sequenceQualities != null && sequenceQualities[leftIndex] == Integer.MIN_VALUE) {
                leftIndex--;
            }
            else {
                break;
            }
        }
        int rightIndex = offset;
        while(rightIndex < oldLength) {
            // skip entries without a position or quality
            if(chromatogramPositions != null && chromatogramPositions[rightIndex] == Integer.MIN_VALUE) {
                rightIndex++;
            }
            else if(sequenceQualities != null && sequenceQualities[rightIndex] == Integer.MIN_VALUE) {
                rightIndex++;
            }
            else {
                break;
            }
        }
        // With no neighbour on the left, position 0 is used; with none on the right, the last
        // chromatogram index is used.
        int leftPos = usePositions && leftIndex >= 0 ? chromatogramPositions[leftIndex] : 0;
        int rightPos = usePositions && rightIndex < oldLength ? chromatogramPositions[rightIndex] : getChromatogramLength() - 1;
        int newInstertedResiduePosition = (leftPos + rightPos) / 2;

        int leftQuality = 40;
        // The quality is taken from the nearest non-inserted entries on each side. A missing or
        // non-positive side takes the other side's value, and the two are then averaged; for
        // example, 30 and 20 give 25.
        if(useFlags) {
            int stepLeft = offset-1;
            while(stepLeft >= 0 && insertedFlags[stepLeft]) {
                stepLeft--;
            }
            int stepRight = offset;
            while(stepRight < oldLength && insertedFlags[stepRight]) {
                stepRight++;
            }
            leftQuality = stepLeft >= 0 ? sequenceQualities[stepLeft] : 0;
            int rightQuality = stepRight < oldLength ? sequenceQualities[stepRight] : 0;
            if(leftQuality <= 0) {
                leftQuality = rightQuality;
            }
            if(rightQuality <= 0) {
                rightQuality = leftQuality;
            }
            leftQuality = (leftQuality + rightQuality) / 2;
        }
        // Each non-gap residue is placed halfway between leftPos and rightPos, and leftPos then
        // moves up to it. With leftPos 100 and rightPos 200, successive residues get 150, 175 and
        // 187.
        for(int i = 0; i < newLength; i++) {
            if(usePositions) {
                if(transformedResidues.charAt(i) == '-') {
                    // gaps have no chromatogram position
                    newPositions[offset + i] = Integer.MIN_VALUE;
                }
                else {
                    newInstertedResiduePosition = (leftPos + rightPos) / 2;
                    // set position of inserted residue to roughly halway between left and right
                    newPositions[offset + i] = newInstertedResiduePosition;
                    leftPos = newInstertedResiduePosition;
                }
            }
            // Mark this residue as inserted, we'll need this for future edits
            // Interpret gaps as insertions as well
            newInsertedFlags[offset+i] = true;
            if(useFlags) {
                // set quality of inserted residue to average of left and right
                newQualities[offset + i] = leftQuality;
            }
        }
        // Entries from the insertion point onward move up by newLength.
        for(int i = offset; i < oldLength; i++) {
            if(usePositions) {
                newPositions[i + newLength] = chromatogramPositions[i];
            }
            if(useFlags) {
                newInsertedFlags[i + newLength] = insertedFlags[i];
                newQualities[i + newLength] = sequenceQualities[i];
            }
        }
        if(usePositions) {
            chromatogramPositions = newPositions;
        }
        if(useFlags) {
            insertedFlags = newInsertedFlags;
            sequenceQualities = newQualities;
        }
    }

    /**
     * from and to are inclusive full-sequence indexes, and to is clamped to the last position.
     */
    public void deleteResidues(int from, int to) {
        if(from >= sequenceLength) {
            return;
        }
        if(to >= sequenceLength) {
            to = sequenceLength - 1;
        }
        if(to < from) {
            return;
        }
        int length = to - from + 1;
        if(length <= 0) {
            return;
        }
         // locoffset must be read before sequenceLength shrinks.
         int locoffset = (sequenceLength - leadingGaps - trailingGaps);
        sequenceLength-=length;
        int fromOffset, toOffset;
        // The part of the range that falls in the leading gaps only reduces leadingGaps. For
        // example, with leadingGaps 3, deleting 1 to 5 removes 2 gaps and then entries 0 to 2,
        // leaving leadingGaps at 1.
        if(from < leadingGaps) {
            // we are deleting the leading gaps
            int delGaps = to < leadingGaps ? length : leadingGaps - from;
            fromOffset = 0;
            toOffset = to - leadingGaps;
            leadingGaps-=delGaps;
            length-= delGaps;
        }
        else {
            fromOffset = from - leadingGaps;
            toOffset = to - leadingGaps;
        }
         // fully deleted
        if(length <= 0) {
            return;
        }
        // other parts already deleted
        if(toOffset < 0) {
            return;
        }
         // we're deleting the trailing gaps
        if(toOffset >= locoffset) {
            int delTrailing;
            // we're deleting all the trailing gaps
            if(fromOffset >= locoffset) {
                delTrailing = length;
            }
            else {
                delTrailing = toOffset - locoffset + 1;
            }
            trailingGaps -= delTrailing;
            length -= delTrailing;
            toOffset -= delTrailing;
        }
         if(length <= 0) {
            return;
           }
         int oldLength = chromatogramPositions != null ? chromatogramPositions.length : sequenceQualities.length;

        boolean usePositions = chromatogramPositions != null;
        boolean useFlags = sequenceQualities != null;
         int newLength = oldLength - length;
        int[] newPositions = new int[newLength];
        int[] newQualities = new int[newLength];
        boolean[] newInsertedFlags = new boolean[newLength];

        for(int i = 0; i < fromOffset; i++) {
            if(usePositions) {
                newPositions[i] = chromatogramPositions[i];
            }
            if(useFlags) {
                newInsertedFlags[i] = insertedFlags[i];
                newQualities[i] = sequenceQualities[i];
            }
        }

        // Entries after the deleted range move down by length.
        for(int i = toOffset + 1; i < oldLength; i++) {
            if(usePositions) {
                newPositions[i - length] = chromatogramPositions[i];
            }
            if(useFlags) {
                newInsertedFlags[i - length] = insertedFlags[i];
                newQualities[i - length] = sequenceQualities[i];
            }
        }

        if(usePositions) {
            chromatogramPositions = newPositions;
        }
        if(useFlags) {
            insertedFlags = newInsertedFlags;
            sequenceQualities = newQualities;
        }
        // if there are no residues, set any other gaps as leading gaps
        if(newLength == 0) {
            leadingGaps += trailingGaps;
            trailingGaps = 0;
        }
    }
     /**
      * The chromatogram length must match. load then rebuilds all arrays and gap counts from the
      * new graph, discarding earlier edits.
      */
     public void replaceGraph(NucleotideGraphSequenceDocument newRefGraph) {
        if(newRefGraph.getChromatogramLength() != chromatogramLength) {
            throw new RuntimeException("New graph != original graph length");
        }
        load(newRefGraph);
    }

    public int getLeadingGapsLength() {
        return leadingGaps;
    }

    public int getTrailingGapsLength() {
        return trailingGaps;
    }
}
