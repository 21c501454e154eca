/*
 * Works out how a residue in the Sequence Viewer maps to a codon and amino acid, for a fixed
 * reading frame or for the annotation under the residue. The frame position and codon number come
 * from computeTranslationInfo, which works in a chosen reference sequence (the consensus, a
 * selected sequence or the row itself). For annotations, translateAnnotation does the same work
 * across the annotation's intervals. translate uses that frame position to walk back to the
 * codon's first base and read three non-gap bases, complementing them for reverse frames.
 * getResidueCode turns the resulting TranslationResult into the single character drawn for one
 * column, using the genetic code chosen in the translation options.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerTranslationOptions;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * Handles amino acid translation in the Sequence Viewer
 */
public class SequenceTranslator {
    /**
     * Shared viewer state: the alignment, annotation lookup, selection, translation options, gap
     * offset and wrapping rules that every method reads.
     */
    private SequenceViewerContext model;

    public SequenceTranslator(SequenceViewerContext model) {
        this.model = model;
    }

    /**
     * Returns the position (0-2) of the given residue within its codon for the given frame.
     */
    public int getFrameOffset(int sequence, int residueIndex, SequenceViewerTranslationFrame frame,
                              SimpleListener actualGappedIndexValid) {
        return computeTranslationInfo(sequence, residueIndex, frame, actualGappedIndexValid, TranslationInformation.FrameOffset);
    }

    /**
     * Shifts the index by the viewer's gap offset, but only for a real row (sequence >= 0) and
     * only when the shifted index stays between the row's leading gaps and its trailing gaps. For
     * example, with offset 2, 5 leading gaps and trailing gaps starting at 20, index 4 becomes 6,
     * while index 2 stays 2 because 4 falls inside the leading gaps.
     */
    private int adjustIndex(int sequence, int residueIndex) {
        if(model.getGapOffset() > 0 && sequence >= 0) {
            if(residueIndex + model.getGapOffset() >= model.alignment.getSequence(sequence).getLeadingGapsLength() &&
               residueIndex + model.getGapOffset() < model.alignment.getSequence(sequence).getTrailingGapsStartIndex()) {
                residueIndex+=model.getGapOffset();
            }
        }
        return residueIndex;
    }

    /**
     * Returns the base's position within its codon (FrameOffset) or its zero-based codon number
     * (ResidueNumber), or -1 when the column is a gap or any lookup fails. Lookups signal failure
     * by returning Integer.MIN_VALUE. Asking for Bases throws.
     */
    private int computeTranslationInfo(int sequence, int residueIndex, SequenceViewerTranslationFrame frame, SimpleListener actualGappedIndexValid, TranslationInformation whichToComputeAndReturn) {
        int originalSequence = sequence;
        int gappedResidueIndex = adjustIndex(sequence, residueIndex);
        
        if(whichToComputeAndReturn == TranslationInformation.Bases) {
            throw new IllegalArgumentException();
        }
        int offset;
        // Annotation frames skip the reference-sequence logic below and take their answer from
        // translateAnnotation, counted within the annotation.
        if(frame == SequenceViewerTranslationFrame.SelectionOrAnnotation) {
            if(model.alignment.isGap(sequence, gappedResidueIndex)) {
                return -1;
            }
            EditableAnnotation annotation = model.annotationLookup.findAnnotation(model.selectionHolder.getSelectionState(), sequence, gappedResidueIndex);
            if(annotation != null) {
                Integer result = (Integer)translateAnnotation(gappedResidueIndex, false, actualGappedIndexValid, annotation, sequence, whichToComputeAndReturn);
                if(result != null) {
                    return result;
                }
                }
            return -1;
        } else {
            offset = frame.getFrame();
        }
        boolean reverse = frame.isReverse();

        // The translation-type option picks the reference sequence: -1 means the consensus, and
        // the alternate value means the row given by indexSource. Otherwise the row itself is
        // used.
        Options.OptionValue translationType = model.translationOptions.codeOption.getValue();
        if(translationType == SequenceViewerTranslationOptions.CONSENSUS_VALUE) {
            sequence = -1;
        }
        else if(translationType == model.translationOptions.codeOption.getAlternateValue()) {
            sequence = model.indexSource.getIndex();
        }


        SequenceCharSequence seq;
        // When translating the consensus, gaps in the original sequence aren't considered
        if(sequence == -1) {
            seq = model.sequenceProvider.getSequence(false);
            // The consensus has no gap offset of its own, so the offset added by adjustIndex is
            // taken back out.
            if(model.getGapOffset() > 0) {
                if(gappedResidueIndex >= model.getGapOffset()) {
                    gappedResidueIndex-=model.getGapOffset();
                }
            }

        }
        else {
            seq = model.alignment.getSequence(sequence);
        }

        if(seq == null) {
            return -1;
        }

        // Shifts the frame so that it counts from the first residue rather than the first column.
        // For example, frame offset 1 with 5 leading gaps gives (1 + 3 - 5 % 3) % 3 = 2.
        if(translationType == SequenceViewerTranslationOptions.SEQUENCE_START_VALUE) {   // frame counted from the sequence start, so adjust reading frame
            if(reverse) {
                offset = (((offset + 3) - seq.getTrailingGapsLength() % 3)) % 3; //adjust position so trailing gap doesn't affect reading frame
            }
            else {
                offset = (((offset + 3) - seq.getLeadingGapsLength() % 3)) % 3; // adjust position so leading gap doesn't affect reading frame
            }
        }

        int residueNumber = 0;

        if(model.alignment.isGap(originalSequence, gappedResidueIndex)) {
            return -1;
        }

        // The reference sequence has a gap where the original row has a residue, so the position
        // is moved to a nearby residue of the reference (alternateSequenceIndex). The difference
        // between two index lookups in the original row goes into residueNumber, and it is later
        // added to the reference residue index.
        if(originalSequence != sequence && gappedResidueIndex >= 0 && model.alignment.isGap(sequence, gappedResidueIndex)) {
            boolean actualGappedIndexValid1 = actualGappedIndexValid == null;
            int unGappedIndex = model.alignment.getGappedIndex(sequence, gappedResidueIndex, actualGappedIndexValid1, actualGappedIndexValid);
            if(unGappedIndex == Integer.MIN_VALUE) {
                return -1;
            }
            int alternateSequenceIndex = model.alignment.skipGaps(sequence, unGappedIndex, actualGappedIndexValid1, actualGappedIndexValid);
            if(alternateSequenceIndex == Integer.MIN_VALUE) {
                return -1;
            }
            int unGappedOriginalSequenceIndex = model.alignment.getUngappedIndex(originalSequence, alternateSequenceIndex, actualGappedIndexValid1, actualGappedIndexValid);
            int originalSequenceIndexingIntoAlternatePosition = model.alignment.getGappedIndex(originalSequence, gappedResidueIndex, actualGappedIndexValid1, actualGappedIndexValid);

            if(unGappedOriginalSequenceIndex < 0 || originalSequenceIndexingIntoAlternatePosition < 0) {
                return -1;
            }
            residueNumber+=originalSequenceIndexingIntoAlternatePosition - unGappedOriginalSequenceIndex;

            gappedResidueIndex = alternateSequenceIndex;
            // When the moved position lies in the reference's leading gaps, residueNumber becomes
            // minus the number of original residues up to where the reference starts. When it lies
            // past the reference's trailing-gap start, it becomes the number of original residues
            // from there up to the position.
            if(gappedResidueIndex < seq.getLeadingGapsLength()) {
                int countRes  = model.alignment.countResidues(originalSequence, gappedResidueIndex, seq.getLeadingGapsLength() - 1, actualGappedIndexValid);
                if(countRes == Integer.MIN_VALUE) {
                    return -1;
                }
                residueNumber = -countRes;
            }
            if(gappedResidueIndex  >= seq.getTrailingGapsStartIndex()) {
                residueNumber = model.alignment.countResidues(originalSequence, seq.getTrailingGapsStartIndex(), gappedResidueIndex - 1, actualGappedIndexValid);
                if(residueNumber == Integer.MIN_VALUE) {
                    return -1;
                }
            }
        }

        int residue = model.alignment.getResidueIndex(sequence, gappedResidueIndex, actualGappedIndexValid);
        if (residue == Integer.MIN_VALUE) return -1;
        residue += residueNumber;
        // Reverse frames count residues from the sequence end. If the last column is a gap, its
        // residue index is lowered by one first.
        if(reverse) {
            int lastIndex = model.alignment.getLength(sequence) - 1;
            int lastResidue = model.alignment.getResidueIndex(sequence, lastIndex, actualGappedIndexValid);
            if (lastResidue == Integer.MIN_VALUE) return -1;
            if(model.alignment.isGap(sequence, lastIndex)) {
                lastResidue--;
            }
            residue = lastResidue - residue;
            // The returned offset is the position in left-to-right order, because translate reads
            // codons leftward first and then reverses them. For example, lastResidue 10 and
            // residue 3 give 7. With offset 0, codonPosition is 1, so the result is 2 - 1 = 1.
            int codonPosition = positiveModulo(residue - offset, 3);
            if (whichToComputeAndReturn == TranslationInformation.ResidueNumber) {
                residue -= offset;
                if (residue < 0) {
                    return -1;
                }
                return residue / 3;
            }
            offset = 2 - codonPosition;
        }
        else {
            // Forward example: residue 7 with frame offset 1 gives codon number (7 - 1) / 3 = 2
            // and position (7 - 1) mod 3 = 0.
            if (whichToComputeAndReturn == TranslationInformation.ResidueNumber) {
                residue -= offset;
                if (residue < 0) {
                    return -1;
                }
                return residue / 3;
            }
            offset = positiveModulo(residue - offset, 3);
        }
        return offset;
    }

    /**
     * Unlike Java's %, the result is never negative. For example, -1 mod 3 gives 2.
     */
    private static int positiveModulo(int i, int mod) {
        i = i % mod;
        if (i < 0) {
            i += mod;
        }
        return i;
    }


    /**
     * Passes a null listener, so lookups run without the listener used by the rendering paths.
     */
    public int getResidueNumber(int sequence, int residueIndex, SequenceViewerTranslationFrame frame) {
        return computeTranslationInfo(sequence, residueIndex, frame, null, TranslationInformation.ResidueNumber);

    }

    /**
     * One codon as three bases together with its position flags. The constructor rejects a codon
     * flagged as both atStart and atEnd.
     */
    public static class TranslationResult {
        public final String codons;
        public final boolean atStart;
        public final boolean atEnd;
        public final int frameIndex;

        public TranslationResult(String codons, boolean atStart, boolean atEnd, int frameIndex) {
            if (atStart && atEnd) throw new IllegalArgumentException();

            this.codons = codons;
            this.atStart = atStart;
            this.atEnd = atEnd;
            this.frameIndex = frameIndex;
        }

        /**
         * Fallback state used when a codon yields too many amino acids to show: UNKNOWN when any
         * base is '?', otherwise X.
         */
        public AminoAcidState getAminoAcidState() {
            return codons.contains("?") ? AminoAcids.UNKNOWN_STATE : AminoAcids.X_STATE;
        }
    }

    public String getTranslation(SequenceViewerSelectionState selectionState, int sequence, int residueIndex, SequenceViewerTranslationFrame frame, SimpleListener actualGappedIndexValid, boolean canWrap) {
        TranslationResult result = translate(selectionState, sequence, residueIndex, frame, actualGappedIndexValid, canWrap);
        if (result != null) return result.codons;
        return null;
    }

    /**
     * Returns the codon containing the residue, gapTranslation for a gap column, or null when
     * there is no frame, no annotation, or a wrap is needed but not allowed. With canWrap set,
     * only the codon's middle base (frame index 1) produces a result.
     */
    public TranslationResult translate(SequenceViewerSelectionState selectionState, int sequence, int residueIndex, SequenceViewerTranslationFrame frame, SimpleListener actualGappedIndexValid, boolean canWrap) {
        int frameIndex;
        if(frame == SequenceViewerTranslationFrame.SelectionOrAnnotation) {
            EditableAnnotation annotation = model.annotationLookup.findAnnotation(selectionState, sequence, residueIndex);
            if(annotation != null) {
                // In annotation mode the gap test uses the index before adjustIndex, matching the
                // index given to findAnnotation.
                if(model.alignment.isGap(sequence, residueIndex)) {
                    return gapTranslation;
                }                                                          
                return (TranslationResult)translateAnnotation(residueIndex, canWrap, actualGappedIndexValid, annotation, sequence, TranslationInformation.All);
            }
            return null;
        }
        residueIndex = adjustIndex(sequence, residueIndex);
        int originalResidueIndex = residueIndex;
        if(model.alignment.isGap(sequence, residueIndex)) {
            return gapTranslation;
        }

        frameIndex = getFrameOffset(sequence, residueIndex, frame, actualGappedIndexValid);
        if (frameIndex < 0) return null;
        if(canWrap && frameIndex != 1) {
            return null;
        }
        int seqLength = model.alignment.getLength(sequence);
        // A row whose first index equals its length has no residues, so there is nothing to read.
        if (sequence >= 0 && model.alignment.getFirstIndex(sequence) == seqLength) {
            return null;
        }

        // Steps left until frameIndex non-gap residues have been passed, which lands on the
        // codon's first base. Running off the start, or reaching a position the three-argument
        // isGap reports as MaybeBoolean.True, continues from the row's end if wrapping is allowed,
        // and otherwise gives null.
        for ( int i = frameIndex; i > 0; ) {
            residueIndex--;
            if(residueIndex < 0 || model.alignment.isGap(sequence, residueIndex, (SimpleListener) null) == MaybeBoolean.True) {
                if(!model.wrapping.canWrap(sequence)) {
                    return null;
                }
                residueIndex = model.alignment.getEndIndex(sequence) - 1;
            }
            if(!model.alignment.isGap(sequence, residueIndex)) {
                i--;
            }
        }

        // translate each chunk
        String codons = "";
        // Reads non-gap bases rightward from the codon start until three are collected. Running
        // past the length or reaching a reported gap restarts at the row's first index when
        // wrapping is allowed. For example, frame index 2 at column 10 with no gaps reads columns
        // 8, 9 and 10.
        for ( int i = frameIndex; i < 3; ) {
            if(residueIndex >= seqLength || model.alignment.isGap(sequence, residueIndex, (SimpleListener) null) == MaybeBoolean.True) {
                if(!model.wrapping.canWrap(sequence)) {
                    return null;
                }
                residueIndex = model.alignment.getFirstIndex(sequence);
            }
            if(!model.alignment.isGap(sequence, residueIndex)) {
                codons += model.alignment.getCharAt(sequence, residueIndex);
                i++;
            }
            residueIndex++;
        }

        // A reverse frame reads the codon on the other strand, so the three bases are complemented
        // and put in reverse order.
        if(frame.isReverse()) {
            codons = "" + model.alignment.complement(codons.charAt(2)) + model.alignment.complement(codons.charAt(1)) + model.alignment.complement(codons.charAt(0));
        }

        // Only frame 1 near the first three columns, or reverse frame 1 near the last three, is
        // flagged atStart. This path never sets atEnd.
        boolean atStart = (frame == SequenceViewerTranslationFrame.Frame1 && originalResidueIndex <= 2) ||
                (frame == SequenceViewerTranslationFrame.Frame1Reverse && originalResidueIndex >= model.alignment.getLength(sequence) - 3);
        return new TranslationResult(codons, atStart, false, frameIndex);
    }

    private static enum TranslationInformation {
        Bases,
        FrameOffset,
        ResidueNumber,
        All
    }

    public static boolean isUnknownResidueMasked() {
        return false;
    }

    /**
     * Interval bounds are 1-based, so each containment test uses gappedResidueIndex + 1 and each
     * count subtracts 1 from the bounds. Residues of every interval before the containing one are
     * added to totalResidueOffset. Depending on the request, the result is an Integer, a codon
     * String, a TranslationResult, or null on failure. Throws if no interval contains the residue.
     */
    private Object translateAnnotation(int gappedResidueIndex, boolean canWrap, SimpleListener actualGappedIndexValid, EditableAnnotation annotation, int sequence, TranslationInformation whichToComputeAndReturn) {

        int originalGappedResidueIndex = gappedResidueIndex;
        int totalResidueOffset = 0;

        int intervalCount = annotation.getNumberOfIntervals();
        int annotationCodonOffset;

        int sequenceLengthIfCircular = model.alignment.getCircularLength(sequence);
        int sequenceLength = model.alignment.getLength(sequence);
        boolean isAnnotationOnCircularSequence = model.isCircular(sequence);

        boolean containsTruncatedInterval = false;
        boolean atStart = false;
        for(int intervalIndex = 0; intervalIndex < intervalCount; intervalIndex++) {
            SequenceAnnotationInterval interval = annotation.getInterval(intervalIndex);
            if(interval.getDirection().isDirectedLeft() && interval.isTruncatedAtMaximumIndex()) {
                containsTruncatedInterval = true;
            }
            if(interval.getDirection().isDirectedRight() && interval.isTruncatedAtMinimumIndex()) {
                containsTruncatedInterval = true;
            }

            // atStart records whether the first interval is cut off at the end where reading
            // begins: the maximum end for leftward intervals and the minimum end otherwise.
            if(intervalIndex == 0) {
                atStart = interval.getDirection().isDirectedLeft() ? interval.isTruncatedAtMaximumIndex() : interval.isTruncatedAtMinimumIndex();
            }
            boolean residueContainedInThisInterval = interval.containsOnPotentiallyCircularSequence(gappedResidueIndex + 1, sequenceLengthIfCircular);
            if (residueContainedInThisInterval) {
                int residuesInSeparateIntervalWithinAnnotation;
                // Counts the residues in this interval that are read before the target residue, in
                // reading direction. For a leftward interval that means the residues to its right.
                if(interval.getDirection().isDirectedLeft()) {
                    residuesInSeparateIntervalWithinAnnotation = model.alignment.countResidues(sequence, gappedResidueIndex + 1, interval.getMaximumIndex() - 1, actualGappedIndexValid);
                }
                else {
                    residuesInSeparateIntervalWithinAnnotation = model.alignment.countResidues(sequence, interval.getMinimumIndex() - 1, gappedResidueIndex - 1, actualGappedIndexValid);
                }
                if(residuesInSeparateIntervalWithinAnnotation == Integer.MIN_VALUE) {
                    return null;
                }

                totalResidueOffset+= residuesInSeparateIntervalWithinAnnotation;

                // Removes the annotation's codon start, so counting begins at the first full
                // codon. For example, 10 residues in earlier intervals plus 4 here, minus a codon
                // start of 1, gives 13: offset 1, codon number 4.
                totalResidueOffset-=annotation.getCodonStart();

                if(totalResidueOffset < 0) {
                    return null;
                }

                annotationCodonOffset = totalResidueOffset % 3;
                // Set when the residue lies in the first codon of an annotation whose start is not
                // truncated.
                boolean atEnd = (!atStart && totalResidueOffset <= 2);

                if (whichToComputeAndReturn == TranslationInformation.FrameOffset) {
                    return annotationCodonOffset;
                } else if (whichToComputeAndReturn == TranslationInformation.ResidueNumber) {
                    return totalResidueOffset / 3;
                }

                if (annotationCodonOffset != 1 && canWrap) {
                    return null;
                }


                // hunt back to the first residue of the codon

                for (int i = annotationCodonOffset; i > 0; ) {
                    gappedResidueIndex+=(interval.getDirection().isDirectedLeft() ? 1 : -1);
                    while(!interval.containsOnPotentiallyCircularSequence(gappedResidueIndex + 1, sequenceLengthIfCircular)) {
                        if(intervalIndex == 0) {
                            return null;
                        }
                        interval = annotation.getInterval(--intervalIndex);
                        gappedResidueIndex = interval.getTo() - 1;
                    }
                    if(!model.alignment.isGap(sequence, gappedResidueIndex)) {
                        i--;
                    }
                }


                String codons = "";


                // Collects three non-gap bases in reading direction, crossing to the next
                // interval's start when needed. Bases in leftward intervals are complemented, and
                // reading leftward already gives the reverse-strand order.
                for (int i = annotationCodonOffset; i < 3; ) {
                    while(!interval.containsOnPotentiallyCircularSequence(gappedResidueIndex + 1, sequenceLengthIfCircular)) {
                        if(intervalIndex == intervalCount - 1) {
                            return null;
                        }
                        interval = annotation.getInterval(++intervalIndex);
                        gappedResidueIndex = interval.getFrom() - 1;
                    }
                    if(!model.alignment.isGap(sequence, gappedResidueIndex)) {
                        // Positions outside 0..length-1 are allowed only on circular sequences,
                        // where interval containment is tested against the circular length.
                        if (!isAnnotationOnCircularSequence && (gappedResidueIndex < 0 || gappedResidueIndex >= sequenceLength)) {
                            return null;
                        }
                        if(sequenceLength == 0) {
                            return null;
                        }
                        char code = model.alignment.getCharAt(sequence, gappedResidueIndex);
                        if (interval.getDirection().isDirectedLeft()) {
                            code = model.alignment.complement(code);
                        }
                        codons += code;
                        i++;
                    }
                    gappedResidueIndex+=(interval.getDirection().isDirectedLeft() ? -1 : 1);
                }

                if(containsTruncatedInterval && isUnknownResidueMasked()) {
                    codons = "NNN";
                }

                if (whichToComputeAndReturn == TranslationInformation.All) {
                    boolean atStart1 = false;
                    boolean atEnd1 = false;
                    // Primary annotations report the first-codon flag as atStart. Other
                    // annotations report it as atEnd.
                    if (annotation.isPrimary()) {
                        atStart1 = atEnd;
                    } else {
                        atEnd1 = atEnd;
                    }
                    return new TranslationResult(codons, atStart1, atEnd1, annotationCodonOffset);
                }
                return codons;
            }
            // The annotation does not contain this residue
            // Start counting the residues outside (before) this interval
            if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
                containsTruncatedInterval = true;
            }
            // Residues of an interval that doesn't hold the target still count toward the codon
            // offset, because codons run on across intervals.
            int residuesInSeparateInterval = model.alignment.countResidues(sequence, interval.getMinimumIndex() - 1, interval.getMaximumIndex() - 1, actualGappedIndexValid);
            if(residuesInSeparateInterval == Integer.MIN_VALUE) {
                return null;
            }
            totalResidueOffset+= residuesInSeparateInterval;
        }
        throw new IllegalStateException("The given index (" + gappedResidueIndex + ")" + "is not contained in this annotation. originalResidueIndex=" + originalGappedResidueIndex+ " sequenceLength=" + sequenceLength +" sequenceLengthIfCircular="  + sequenceLengthIfCircular + " Annotation=" + annotation.getAnnotation() + model.describe());
    }

    /**
     * Returns 0 when there is no translation. When zoomed in, one codon spans three columns, so
     * the character depends on the frame index. When zoomed out, a single amino acid is returned
     * for every column.
     */
    public char getResidueCode(int sequence, int residueIndex, SequenceViewerTranslationFrame frame, SimpleListener actualGappedIndexValid, boolean zoomedIn, boolean singleOnly) {
        GeneticCode geneticCode =  model.translationOptions.codeOption.getGeneticCode();

        if (singleOnly) assert zoomedIn;

        TranslationResult translation = translate(model.selectionHolder.getSelectionState(), sequence, residueIndex, frame, actualGappedIndexValid, false);
        if(translation == null) {
            return 0;
        }
        if(zoomedIn) {
            // For a codon at the start but not the end, the set computed with the end flag true is
            // added as well. A LinkedHashSet keeps the first set's order so that the
            // two-amino-acid layout stays stable.
            Set<AminoAcidState> states = AminoAcidSets.getAminoAcids(geneticCode, translation.codons, translation.atEnd);
            if (!singleOnly && translation.atStart && !translation.atEnd) {
                states = new LinkedHashSet<AminoAcidState>(states);
                Set<AminoAcidState> otherStates = AminoAcidSets.getAminoAcids(geneticCode, translation.codons, true);
                states.addAll(otherStates);
            }
            // A single column shows at most one amino acid and the full view at most two. Beyond
            // that, one fallback state from getAminoAcidState is shown.
            if (singleOnly) {
                if (states.size() > 1) states = Collections.singleton(translation.getAminoAcidState());
            }
            else {
                if (states.size() > 2) states = Collections.singleton(translation.getAminoAcidState()); //don't show more than 2
            }

            Iterator<AminoAcidState> iter = states.iterator();
            // Two amino acids are drawn across the codon's three columns: the first at frame 0,
            // '/' at frame 1 and the second at frame 2.
            if(states.size() > 1) {
                if(translation.frameIndex == 0) {
                    return iter.next().getCode().charAt(0);
                }
                else if(translation.frameIndex == 1) {
                    return '/';
                }
                else if(translation.frameIndex == 2) {
                    iter.next();
                    return iter.next().getCode().charAt(0);
                }
                else {
                    throw new IllegalStateException();
                }
            }
            else if (translation.frameIndex == 1 || singleOnly) {
                return iter.next().getCode().charAt(0);//if there is only 1 aa can always show it regardless of frame
            }
            // With one amino acid in the full view, the outer columns return the frame index
            // itself as a character (0 or 2), and only the middle column shows the letter.
            return (char)translation.frameIndex;
        }
        else {
            return AminoAcidSets.getAminoAcid(geneticCode, translation.codons, translation.atEnd).getCode().charAt(0);
        }
    }

    /**
     * Shared result for gap columns: dashes in the middle frame position, with neither the start
     * nor the end flag set.
     */
    static private TranslationResult gapTranslation = new TranslationResult("---", false, false, 1);
}
