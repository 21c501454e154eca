/*
 * Maps a column of a viewed sequence or alignment to a place in a reading frame, a residue number,
 * a three-base codon and finally an amino acid. getAminoAcid calls getCodonString. For fixed
 * frames getCodonString calls getFrameOffset and then walks the gapped row itself; for
 * SelectionOrAnnotation it hands over to translateAnnotation. resolveFrameInfo serves both
 * getFrameOffset and getResidueNumber. It picks the row to count in from the display options: the
 * row itself, the consensus, or the reference sequence. Sequences, gaps, annotations and options
 * are all read through the shared SequenceViewerManager. Failure or cancellation mostly comes back
 * as -1, null or a zero char.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.ViewerAnnotation;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerTranslationOptions;

import java.util.List;

import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * Keeps no state apart from the manager reference, so every call re-reads gaps, options and
 * annotations and follows the current viewer state.
 */
public class FrameTranslator {
    /**
     * Supplies sequences, consensus, reference index, annotations, circularity and display
     * options; it is set in the constructor.
     */
    private SequenceViewerManager model;

    public FrameTranslator(SequenceViewerManager model) {
        this.model = model;
    }

    /**
     * Gives the column's position within its codon, counted from the codon's leftmost column even
     * for reverse frames, or -1 when it cannot be placed.
     */
    public int getFrameOffset(int sequenceIndex, int index, SequenceViewerTranslationFrame frame, SimpleListener cancelledListener) {
        return resolveFrameInfo(sequenceIndex, index, frame, cancelledListener, TranslationInformation.FrameOffset);
    }

    /**
     * Selects what resolveFrameInfo or translateAnnotation returns: the codon string, the 0..2
     * position within the codon, or the zero-based codon count.
     */
    private static enum TranslationInformation {
        Bases, FrameOffset, ResidueNumber
    }

    //Returns -1 if there was an error translating this location
    private int resolveFrameInfo(int sequenceIndex, int index, SequenceViewerTranslationFrame frame, SimpleListener cancelledListener, TranslationInformation info) {
        // Only translateAnnotation can answer Bases, so this integer-returning path rejects it.
        if(info == TranslationInformation.Bases) throw new IllegalArgumentException();
        // Annotation mode ignores the frame number and the relative-to option. The annotation's
        // own intervals and codon start decide the result, with -1 when no annotation covers the
        // column or it yields null.
        if(frame == SequenceViewerTranslationFrame.SelectionOrAnnotation) {
            if(model.sequences.isGap(sequenceIndex, index)) return -1;
            ViewerAnnotation annotation = model.annotations.getAnnotationAt(sequenceIndex, index);
            if(annotation != null) {
                Integer translationInfo = (Integer) translateAnnotation(index, false, cancelledListener, annotation, info);
                if(translationInfo != null) {
                    return translationInfo;
                }
            }
            return -1;
        }
        int frameToUse = frame.getFrame();
        boolean reverseFrame = frame.isReverse();

        // Consensus switches counting to row -1, the consensus, and the reference option switches
        // it to the reference row. From here on, gaps and ungapped positions are read in that row,
        // not the caller's.
        Options.OptionValue relativeTo = model.options.display.getFrameRelativeTo();
        if(relativeTo == SequenceViewerTranslationOptions.Consensus) {
            sequenceIndex = -1;
        } else if(relativeTo == model.options.display.getRelativeToReferenceValue()) {
            sequenceIndex = model.referenceSequence.getReferenceSequenceIndex();
        }


        SequenceCharSequence sequence;
        if(sequenceIndex == -1) {
            sequence = model.consensus.getConsensusSequence(false);
        } else {
            sequence = model.sequences.getSequence(sequenceIndex);
        }
        if(sequence == null) return -1; // No consensus sequence (no alignment), or we have no current reference sequence


        // For counting relative to the alignment or consensus, the frame is shifted by the leading
        // gap count modulo 3 (trailing gaps for reverse frames). Example: frame 0 with 4 leading
        // gaps gives (0 + 3 - 1) % 3 = 2.
        if(relativeTo != SequenceViewerTranslationOptions.Sequence) { // If not translating by sequence (ie. by alignment or consensus)
            if(reverseFrame) {
                frameToUse = (frameToUse + 3 - sequence.getTrailingGapsLength() % 3) % 3;
            } else {
                frameToUse = (frameToUse + 3 - sequence.getLeadingGapsLength() % 3) % 3;
            }
        }

        if(model.sequences.isGap(sequenceIndex, index)) return -1; //This may be an inserted gap, and therefore have no direct mapping onto a residue number
        // Ungapped position of the column in the chosen row; Integer.MIN_VALUE signals
        // cancellation through cancelledListener.
        int offset = model.sequences.getUngappedIndex(sequenceIndex, index, cancelledListener);
        if(offset == Integer.MIN_VALUE) return -1; //The process was cancelled
        if(reverseFrame) {
            // Reverse frames count from the row's last base, so endOffset is the ungapped index of
            // the final column, reduced by one when that column is a gap.
            int endOffset = model.sequences.getUngappedIndex(sequenceIndex, model.sequences.getLength(sequenceIndex) - 1, cancelledListener);
            if(endOffset == Integer.MIN_VALUE) return -1; //The process was cancelled
            if(model.sequences.isGap(sequenceIndex, model.sequences.getLength(sequenceIndex) - 1)) endOffset -= 1;

            // A column past the last base gives a negative distance and no answer.
            int distanceFromEnd = endOffset - offset;
            if(distanceFromEnd < 0) return -1;
            // Worked case: distance 5 from the end in frame 0 gives (5 + 3 - 0) % 3 = 2, then 2 -
            // 2 = 0 below, the codon's leftmost column; the residue number is (5 - 0) / 3 = 1.
            offset = (distanceFromEnd + 3 - frameToUse) % 3;
            if(info == TranslationInformation.ResidueNumber) {
                int residueNumberEnd = distanceFromEnd - frameToUse;
                if(residueNumberEnd < 0) return -1; //we are no where close to a residue
                return (residueNumberEnd) / 3;
            }
            if(offset < 0) return  -1; //Too far from the start of the sequence to be able to translate
            // Flips the count-from-end position so that, as in the forward case, it is measured
            // from the codon's leftmost column; getCodonString relies on this when it steps back
            // to the left.
            offset = 2 - offset;
        } else {
            // Forward worked case: ungapped position 7 in frame 1 gives residue (7 - 1) / 3 = 2
            // and frame offset (7 + 3 - 1) % 3 = 0, the first base of that codon.
            if(info == TranslationInformation.ResidueNumber) {
                offset = offset - frameToUse;
                if(offset < 0) return -1; //we are no where close to a residue
                return offset / 3;
            }
            offset = (offset + 3 - frameToUse) % 3;
            if(offset < 0) return  -1; //Too far from the start of the sequence to be able to translate
        }

        return offset;
    }


    /**
     * Zero-based codon number of the column in the given frame, or -1; no cancel listener is
     * passed.
     */
    public int getResidueNumber(int sequenceIndex, int index, SequenceViewerTranslationFrame frame) {
        return resolveFrameInfo(sequenceIndex, index, frame, null, TranslationInformation.ResidueNumber);
    }

    /**
     * Returns the codon holding the column, reverse complemented for reverse frames, "---" for a
     * gap, or null when no full codon can be read. With completeCodonRequired only the middle base
     * (offset 1) gets a result, so each codon is reported once.
     */
    public String getCodonString(int sequenceIndex, int index, SequenceViewerTranslationFrame frame, SimpleListener cancelledListener, boolean completeCodonRequired) {
        boolean isGap = model.sequences.isGap(sequenceIndex, index);
        if(frame == SequenceViewerTranslationFrame.SelectionOrAnnotation) {
            ViewerAnnotation annotation = model.annotations.getAnnotationAt(sequenceIndex, index);
            if(annotation != null) {
                if(isGap) return "---";
                return (String)translateAnnotation(index, completeCodonRequired, cancelledListener, annotation, TranslationInformation.Bases);
            } else {
                return null;
            }
        }
        if(isGap) return "---";
        int frameOffset = getFrameOffset(sequenceIndex, index, frame, cancelledListener);
        if(frameOffset < 0 || (completeCodonRequired && frameOffset != 1)) return null;

        //Now back track the offset number of bases to get to the start of the codon, ignoring gaps
        while(frameOffset > 0) {
            // Gap columns are passed without counting, so a codon can span gaps; going left of
            // column 0 or into an excluded column gives null. Example: offset 2 at column 10 with
            // gap column 9 stops at column 7.
            index--;
            if(index < 0 || model.sequences.isExcludedFromTranslation(sequenceIndex, index, null) == MaybeBoolean.True) return null;
            if(!model.sequences.isGap(sequenceIndex, index)) frameOffset--;

        }

        // Continuing the example, columns 7, 8 and 10 are read and gap column 9 is skipped;
        // running past the row end or into an excluded column gives null.
        String codon = "";
        //Read the next 3 bases, ignoring gaps
        while(codon.length() < 3) {
            if(index >= model.sequences.getLength(sequenceIndex) || model.sequences.isExcludedFromTranslation(sequenceIndex, index, null) == MaybeBoolean.True) {
                return null;
            }

            if(!model.sequences.isGap(sequenceIndex, index)) {
                codon += model.sequences.getBase(sequenceIndex, index);
            }
            index++;
        }
        // The bases were collected left to right, so reverse frames take them in the opposite
        // order and complement each one.
        if(frame.isReverse()) {
            codon = "" + model.sequences.complement(codon.charAt(2)) + model.sequences.complement(codon.charAt(1)) + model.sequences.complement(codon.charAt(0));
        }
        return codon;
    }

    //Returns null if there was an error translating this location
    private Object translateAnnotation(int index, boolean completeCodonRequired, SimpleListener cancelledListener, ViewerAnnotation annotation, TranslationInformation info) {
        // Walks the annotation's intervals in list order, adding the ungapped lengths of earlier
        // intervals to length until it reaches the one holding the column. Interval indices are
        // treated as 1-based, hence index + 1 and the - 1 adjustments.
        int sequenceIndex = annotation.getSequenceIndex();
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();

        int length = 0;
        int offset = model.sequences.getOffset(sequenceIndex);
        int sequenceLength = model.sequences.getLength(sequenceIndex);
        boolean cyclic = model.isCircular(sequenceIndex);

        for (int i = 0; i < intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            if(ViewerAnnotation.containsIndex(interval, index + 1, offset)) {
                int distanceFromIntervalStart;
                // Counts the ungapped bases already read within this interval: those right of the
                // column for left-directed intervals, and those left of it otherwise.
                if(interval.getDirection().isDirectedLeft()) {
                    distanceFromIntervalStart = model.sequences.getUngappedLength(sequenceIndex, index+1, interval.getMaximumIndex()-1, cancelledListener);
                } else {
                    distanceFromIntervalStart = model.sequences.getUngappedLength(sequenceIndex, interval.getMinimumIndex()-1, index-1, cancelledListener);
                }

                if(distanceFromIntervalStart == Integer.MIN_VALUE) {
                    return null;//The process was cancelled
                }

                // Subtracting the annotation's codon start offset gives the position along the
                // coding run, and before that start there is no codon. Example: 10 earlier bases,
                // distance 4 and start 0 give 14, so frame offset 2 and residue number 4.
                int frameOffset = length + distanceFromIntervalStart - annotation.getCodonStartOffset();
                if(frameOffset < 0) {
                    return null;
                }
                frameOffset = frameOffset % 3;
                switch (info) {
                    case FrameOffset:
                        return frameOffset;
                    case ResidueNumber:
                        return (length + distanceFromIntervalStart - annotation.getCodonStartOffset())/3;
                }
                // Only Bases gets this far; frameOffset now counts the bases to step back to the
                // codon start.
                if(frameOffset != 1 && completeCodonRequired) return null;
                //Now back track the offset number of bases to get to the start of the codon, ignoring gaps
                while(frameOffset > 0) {
                    // Steps against the reading direction. Leaving the interval moves to the
                    // previous one at its getTo() end, and leaving the first interval gives null.
                    index += interval.getDirection().isDirectedLeft() ? 1 : -1;
                    while(!ViewerAnnotation.containsIndex(interval, index + 1, offset)) {
                        if(i == 0) {
                            return null; //Went off the start this annotation
                        }
                        i--;
                        interval = intervals.get(i);
                        index = interval.getTo() - 1;
                    }
                    if(!model.sequences.isGap(sequenceIndex, index)) {
                        frameOffset--;
                    }
                }
                // frameOffset is zero here and now counts bases read. Leaving an interval moves to
                // the next one at its getFrom() end.
                String codon = "";
                //Read the next 3 bases, ignoring gaps
                while(frameOffset < 3) {
                    while(!ViewerAnnotation.containsIndex(interval, index + 1, offset)) {
                        if(i == intervals.size() - 1) {
                            return null; //Went off the end of the annotation
                        }
                        i++;
                        interval = intervals.get(i);
                        index = interval.getFrom() - 1;
                    }

                    if(!model.sequences.isGap(sequenceIndex, index)) {
                        // A non-circular sequence stops at its row bounds; a circular one skips
                        // this check.
                        if(!cyclic && (index < 0 || index >= sequenceLength)) return null;

                        char base = model.sequences.getBase(sequenceIndex, index);
                        // Left-directed intervals are read on the opposite strand, so each base is
                        // complemented as index moves leftwards.
                        if(interval.getDirection().isDirectedLeft()) {
                            base = model.sequences.complement(base);
                        }
                        codon += base;
                        frameOffset++;
                    }
                    index += interval.getDirection().isDirectedLeft() ? -1 : 1;
                }
                return codon;
            }
            // This interval does not hold the column, so its ungapped length is added and later
            // intervals continue the count.
            int intervalLength = model.sequences.getUngappedLength(sequenceIndex, interval.getMinimumIndex() - 1, interval.getMaximumIndex() - 1, cancelledListener);
            if(intervalLength == Integer.MIN_VALUE) return null; //The process was cancelled
            length += intervalLength;
        }
        throw new IllegalStateException("The given index (" + index + ")is not contained in this annotation");
    }

    /**
     * Translates the codon with the genetic code from the display options and returns the first
     * character of the result's code; a missing codon gives char 0.
     */
    public char getAminoAcid(int sequenceIndex, int index, SequenceViewerTranslationFrame frame, SimpleListener listener, boolean completeCodonRequired) {
        String codon = getCodonString(sequenceIndex, index, frame, listener, completeCodonRequired);
        if (codon == null) {
            return 0;
        }
        return CodonTranslator.translate(model.options.display.getGeneticCode(), codon).getCode().charAt(0);
    }
}
