/*
 * Works out, for one residue of a displayed sequence and one translation frame, where that residue
 * sits in its codon, which codon number it falls in, the three bases of that codon and the
 * amino-acid character to draw. There are two routes. The SelectionOrAnnotation frame reads codons
 * along the intervals of the annotation found at the position, through translateAnnotation. The
 * six fixed frames count residue offsets in the sequence, consensus or reference picked by the
 * colour option, and step over gaps. getTranslatedCharacter builds on getTranslationResult, which
 * in turn uses getFrameOffset; many model lookups report Integer.MIN_VALUE when they give up, and
 * this code turns that into -1 or null.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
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
 * A helper class to make finding information about translated frames easy.
 *
 */
public class SequenceViewerBaseTranslation {
    /**
     * Shared viewer state; residues, annotations, consensus, reference sequence, selection, colour
     * options and sequence filter are all read through it on every call, and nothing is cached
     * here.
     */
    private SequenceViewerManager model;

    public SequenceViewerBaseTranslation(SequenceViewerManager model) {
        this.model = model;
    }

    /**
     * Computes the position of the given residue within its codon in the given translation frame: 0, 1 or 2, or -1
     * if it can't be determined.
     * @param sequenceIndex index of the sequence you're interested in, in displayed sequence indices
     * @return the offset within the codon, or -1
     */
    public int getFrameOffset(final int sequenceIndex, final int originalResidueIndex, final SequenceViewerTranslationFrame frame, final SimpleListener simpleListener) {
        // Delegates with FrameOffset. The result is -1 for a gap, for no annotation in
        // SelectionOrAnnotation mode, for a position before the annotation's codon start, or when
        // a lookup gave up.
        return computeTranslationInfo(sequenceIndex, originalResidueIndex, frame, simpleListener, TranslationInformation.FrameOffset);
    }

    /**
     * If we are in vector mode and the caller has just asked for a residue index >= Vector_Max_Length and <=
     * Sequence_Length then we should re-base the residue index back onto the first vector so that events (e.g.
     * gap/unknown) in the first vector are used to decide what codon this index belongs too.  To do this we add on
     * DISPLAY_MAX_LENGTH.
     */
    private int applyOffset(int sequenceIndex, int originalResidueIndex) {
        // Only acts when a display maximum length is set and the index names a real sequence
        // rather than the consensus (-1). Example: max 100, index 5, no leading gaps and trailing
        // gaps starting at 150 gives 105; if trailing gaps started at 100 the index would stay 5.
        if(model.getDisplayMaxLength() > 0 && sequenceIndex >= 0) {
                if(originalResidueIndex + model.getDisplayMaxLength() >= model.residues.getCharSequence(sequenceIndex).getLeadingGapsLength() &&
                   originalResidueIndex + model.getDisplayMaxLength() < model.residues.getCharSequence(sequenceIndex).getTrailingGapsStartIndex()) {
                    originalResidueIndex += model.getDisplayMaxLength();
                }
        }
        return originalResidueIndex;
    }

    /**
     * Shared worker for getFrameOffset and getResidueNumber. It returns a codon position 0 to 2
     * for FrameOffset or a zero-based codon count for ResidueNumber, and -1 whenever it can't
     * decide; Bases is rejected because only integer answers are produced here.
     */
    private int computeTranslationInfo(int sequenceIndex, int originalResidueIndex, final SequenceViewerTranslationFrame frame, final SimpleListener simpleListener, TranslationInformation type) {
        // Kept because sequenceIndex may be redirected below to the consensus or reference, while
        // gap checks and residue counting still need the displayed sequence.
        final int originalSequenceIndex = sequenceIndex;
        originalResidueIndex = applyOffset(sequenceIndex, originalResidueIndex);
        if(type == TranslationInformation.Bases) {
            throw new IllegalArgumentException();
        }
        if (frame == SequenceViewerTranslationFrame.SelectionOrAnnotation) {
            if(model.residues.isGap(sequenceIndex, originalResidueIndex)) {
                return -1;
            }
            SequenceAnnotationWrapper chosenAnnotation = model.annotations.findAnnotation(model.selectionManager.getSelectionState(), sequenceIndex, originalResidueIndex);
            if(chosenAnnotation != null) {
                // Any type other than FrameOffset asks the annotation for a residue number, so the
                // Integer cast below holds.
                Object frameOffsetObj = translateAnnotation(originalResidueIndex, false, simpleListener, chosenAnnotation, sequenceIndex, (type == TranslationInformation.FrameOffset) ? type : TranslationInformation.ResidueNumber);
                if(frameOffsetObj != null) {
                    int translationResult = (Integer)frameOffsetObj;
                    return translationResult;
                }
            }

            return -1;
        }
        else {
            // Zero-based frame shift: 0, 1 or 2 for frames 1 to 3 in either direction.
            int intReferenceIndex = frame.getFrame();
            boolean isReverseFrame = frame.isReverse();
            Options.OptionValue colorOption = model.controls.colorOptions.getSelectedOption();
            // The colour option picks the sequence whose numbering defines the frame: the
            // consensus (-1), the reference sequence, or otherwise the displayed sequence itself.
            if(colorOption == SequenceViewerTranslationOptions.relativeToConsensus) {
                sequenceIndex = -1;
            }
            else if(colorOption == model.controls.colorOptions.getReferenceOption()) {
                sequenceIndex = model.referenceSequence.getIndex();
            }
            SequenceCharSequence seq;
            if (sequenceIndex == -1) {
                seq = model.consensus.getCharSequence(false);
                // The consensus is looked up without the vector shift, so the displacement added
                // by applyOffset is taken off again.
                if(model.getDisplayMaxLength() > 0 && originalResidueIndex >= model.getDisplayMaxLength()) {
                    originalResidueIndex -= model.getDisplayMaxLength();
                }
            }
            else {
                seq = model.residues.getCharSequence(sequenceIndex);
            }

            if (seq == null) {
                // No sequence to translate against, so just bail
                return -1;
            }

            // Relative to the alignment, the frame shift is reduced by the leading gaps (trailing
            // gaps for reverse frames) modulo 3. Example: shift 0 with 4 leading gaps gives (0 + 3
            // - 1) % 3 = 2.
            if(colorOption == SequenceViewerTranslationOptions.relativeToAlignment) {
                if(isReverseFrame) {
                    intReferenceIndex = (intReferenceIndex + 3 - (seq.getTrailingGapsLength() % 3)) % 3;
                }
                else {
                    intReferenceIndex = (intReferenceIndex + 3 - (seq.getLeadingGapsLength() % 3)) % 3;
                }
            }
            int extra = 0;
            //if the reference sequence (sequenceIndex) has a gap here, then use the nearest residue to the left of us in the reference sequence to lookup. We then need to add on this distance below.
            if(model.residues.isGap(originalSequenceIndex, originalResidueIndex)) {
                // A gap in the displayed sequence has no codon position.
                return -1;
            }
            else if(originalSequenceIndex != sequenceIndex && originalResidueIndex >= 0 && model.residues.isGap(sequenceIndex, originalResidueIndex)) {
                boolean savedWorkMode = simpleListener == null;
                // Two lookups give the reference residue on the left of the reference gap, which
                // then stands in for the gapped column.
                int first = model.residues.locatePrevious(sequenceIndex, originalResidueIndex, savedWorkMode, simpleListener);
                if(first == Integer.MIN_VALUE) {
                    return -1;//gave up
                }
                int actualPreviousResidueIndex = model.residues.locateNext(sequenceIndex, first, savedWorkMode, simpleListener);
                if(actualPreviousResidueIndex == Integer.MIN_VALUE) {
                    return -1;//gave up
                }

                // The difference between these two locations in the displayed sequence becomes
                // extra, which is added to the reference offset at the end to correct for looking
                // up the left neighbour.
                int indexInOriginalSequence = model.residues.locateIndex(originalSequenceIndex, actualPreviousResidueIndex, savedWorkMode, simpleListener);
                int indexOfTheGap = model.residues.locatePrevious(originalSequenceIndex, originalResidueIndex, savedWorkMode, simpleListener);
                if(indexInOriginalSequence < 0 || indexOfTheGap < 0) {
                    return -1;
                }

                extra += indexOfTheGap-indexInOriginalSequence;
                originalResidueIndex = actualPreviousResidueIndex;

                // If the neighbour falls in the reference's leading gaps, extra is replaced by
                // minus the displayed residues up to the end of those gaps; at or past the
                // trailing-gap start, it is replaced by the residues counted from that start.
                if(originalResidueIndex < seq.getLeadingGapsLength()) {
                    int result = model.residues.countResidues(originalSequenceIndex, originalResidueIndex, seq.getLeadingGapsLength()-1, simpleListener);
                    if(result == Integer.MIN_VALUE) {
                        return -1;//gave up
                    }
                    extra = -result;
                }
                if(originalResidueIndex >= seq.getTrailingGapsStartIndex()) {
                    int result = model.residues.countResidues(originalSequenceIndex, seq.getTrailingGapsStartIndex(), originalResidueIndex-1, simpleListener);
                    if(result == Integer.MIN_VALUE) {
                        return -1;//gave up
                    }
                    extra = result;
                }
            }

            // Offset of the residue within the chosen sequence; Integer.MIN_VALUE means the lookup
            // gave up.
            int c = model.residues.getResidueOffset(sequenceIndex, originalResidueIndex, simpleListener);
            if(c == Integer.MIN_VALUE) {
                return -1;//gave up
            }

            c += extra;

            // Forward example: shift 1 and c = 7 give codon position (7 - 1) mod 3 = 0 and residue
            // number 6 / 3 = 2. A c below the shift lies before the first full codon, so its
            // residue number is -1.
            if (!isReverseFrame) {
                if(type == TranslationInformation.ResidueNumber) {
                    if(c < intReferenceIndex) {
                        return -1;
                    }
                    return (c - intReferenceIndex)/3;
                }
                return positiveMod(c - intReferenceIndex, 3);
            } else {
                // Reverse frames count from the far end: c is mirrored against the aligned length,
                // and the codon position is flipped. Example: length 10, c = 2 and shift 0 give
                // mirrored 7, 7 mod 3 = 1, position 2 - 1 = 1.
                int totalLength = model.residues.getAlignedLength(sequenceIndex, simpleListener);
                if (totalLength == -1) {
                    return -1;
                }
                c = totalLength -1 - c;
                int indexOffset = positiveMod(c - intReferenceIndex, 3);
                int translatedCharIndex = 2 - indexOffset;

                if(type == TranslationInformation.ResidueNumber) {
                    if(c < intReferenceIndex) {
                        return -1;
                    }
                    return (c - intReferenceIndex)/3;
                }
                return translatedCharIndex;
            }
        }
    }

    /**
     * Java's % keeps the sign of the numerator, and adding the denominator lifts the result into 0
     * to denominator - 1. Example: -1 gives (-1 + 3) % 3 = 2.
     */
    private static int positiveMod(int numerator, int denominator) {
        return (numerator % denominator + denominator) % denominator;
    }

    /**
     * Zero-based number of the codon holding the residue in the frame, or -1; no listener is
     * passed.
     */
    public int getResidueNumber(int sequenceIndex, int originalResidueIndex, SequenceViewerTranslationFrame frame) {
        return computeTranslationInfo(sequenceIndex, originalResidueIndex, frame, null, TranslationInformation.ResidueNumber);
    }

    /**
     * Codon bases as read for display, plus flags used by getTranslatedCharacter. ambiguous asks
     * for the reversed reading to be offered too, reverse is passed to the genetic-code lookups as
     * their reverse argument, and frameOffset is the focus residue's codon position.
     */
    public static class TranslationResult {
        public final String residues;
        public final boolean ambiguous;
        /**
         * If true implies ambiguous will be false
         */
        public final boolean reverse;
        public final int frameOffset;

        public TranslationResult(String residues, boolean ambiguous, boolean reverse, int frameOffset) {
            // Enforces the documented rule that reverse excludes ambiguous.
            if(ambiguous && reverse) {
                throw new IllegalArgumentException();
            }
            this.residues = residues;
            this.ambiguous = ambiguous;
            this.reverse = reverse;
            this.frameOffset = frameOffset;
        }

        public AminoAcidState getAminoAcidState() {
            // Single state used when too many amino acids are possible: unknown if any base is
            // '?', otherwise X.
            return residues.contains("?") ? AminoAcids.UNKNOWN_STATE : AminoAcids.X_STATE;
        }
    }

    /**
     * Codon bases only, or null when no translation applies.
     */
    public String getTranslatedString(SequenceViewerSelectionState assumedSelectionState, int sequenceIndex, int originalResidueIndex, SequenceViewerTranslationFrame frame, SimpleListener simpleListener, boolean forcedFrame) {
        TranslationResult translation = getTranslationResult(assumedSelectionState, sequenceIndex, originalResidueIndex, frame, simpleListener, forcedFrame);
        return translation != null ? translation.residues : null;
    }

    /**
     * Shared result for gap positions: three dashes, not ambiguous, and codon position 1 so a gap
     * counts as a middle base.
     */
    private static TranslationResult gapResult = new TranslationResult("---", false, false, 1);

    /**
     * Returns null when the position can't be translated, gapResult at a gap, and otherwise the
     * codon holding the position. The null cases are: no annotation, a partial codon at an edge,
     * an offset of -1, or forcedFrame at a base that isn't the middle one.
     */
    public TranslationResult getTranslationResult(SequenceViewerSelectionState assumedSelectionState, int sequenceIndex, int originalResidueIndex, SequenceViewerTranslationFrame frame, SimpleListener simpleListener, boolean forcedFrame) {
        if(frame == SequenceViewerTranslationFrame.SelectionOrAnnotation) {
            SequenceAnnotationWrapper chosenAnnotation = model.annotations.findAnnotation(assumedSelectionState, sequenceIndex, originalResidueIndex);
            if(chosenAnnotation == null) {
                return null;
            }
            if(model.residues.isGap(sequenceIndex, originalResidueIndex)) {
                return gapResult;
            }
            return (TranslationResult)translateAnnotation(originalResidueIndex, forcedFrame, simpleListener, chosenAnnotation, sequenceIndex, TranslationInformation.All);
        }

        // Fixed frames: shift the index in vector mode, then step back to the codon start and read
        // three non-gap bases forward.
        originalResidueIndex = applyOffset(sequenceIndex, originalResidueIndex);

        // The shifted index is kept for the edge ambiguity test at the end, because the loops move
        // originalResidueIndex.
        final int originalResidueIndexForResult = originalResidueIndex;

        if(model.residues.isGap(sequenceIndex, originalResidueIndex)) {
            return gapResult;
        }

        int intFrameOffset = getFrameOffset(sequenceIndex, originalResidueIndex, frame, simpleListener);
        if (intFrameOffset < 0) {
            return null;
        }
        int frameOffset = intFrameOffset;
        // forcedFrame limits results to the middle base of each codon, so each codon is reported
        // once.
        if(forcedFrame && intFrameOffset != 1) {
            return null;
        }

        int correctedDisplayedLength = model.residues.getSequenceLength(sequenceIndex);

        if(sequenceIndex >= 0 && model.residues.getFirstResidueIndex(sequenceIndex) == correctedDisplayedLength) {
            return null;//Sequence is all Ns or Gaps
        }

        // step back frameOffset bases from the focus
        while (intFrameOffset > 0) {
            // Each step back counts only non-gap columns. Reaching index -1 or a gap/unknown
            // residue ends translation unless the sequence filter allows circular wrap, which
            // jumps to the last alignment column; an offset of 2 steps back over two residues.
            originalResidueIndex--;
            if (originalResidueIndex < 0 || model.residues.isGapOrUnknown(sequenceIndex, originalResidueIndex, (SimpleListener)null) == MaybeBoolean.True) {
                if (!model.sequenceFilter.allowsCircularWrap(sequenceIndex)) {
                    return null;
                } else {
                    originalResidueIndex = model.residues.getAlignmentLength(sequenceIndex) - 1;
                }

            }
            if(!model.residues.isGap(sequenceIndex, originalResidueIndex)) {
                intFrameOffset--;
            }
        }
        String codonDisplayChars = "";
        // Reads three non-gap residues forward from the codon start. Running past the length or
        // onto a gap/unknown residue returns null, or restarts at the first residue when circular
        // wrap is allowed.
        while (intFrameOffset < 3) {
            if (originalResidueIndex >= correctedDisplayedLength || model.residues.isGapOrUnknown(sequenceIndex, originalResidueIndex, (SimpleListener) null) == MaybeBoolean.True) {
                if (!model.sequenceFilter.allowsCircularWrap(sequenceIndex)) {
                    return null;
                } else {
                    originalResidueIndex = model.residues.getFirstResidueIndex(sequenceIndex);
                }
            }
            if(!model.residues.isGap(sequenceIndex, originalResidueIndex)) {
                char residue = model.residues.getCharAt(sequenceIndex, originalResidueIndex);
                codonDisplayChars += residue;
                intFrameOffset++;
            }
            originalResidueIndex++;
        }
        if (frame.isReverse()) {
            // Reverse frames read the complementary strand, so the bases are complemented and
            // their order reversed: bases read as ACG become complement(G), complement(C),
            // complement(A).
            codonDisplayChars = "" + model.residues.getComplement(codonDisplayChars.charAt(2)) + model.residues.getComplement(codonDisplayChars.charAt(1)) + model.residues.getComplement(codonDisplayChars.charAt(0));
        }

        // Flagged ambiguous only when the focus is within the first three columns in Frame1 or the
        // last three in Frame1Reverse; reverse is always false on this path.
        return new TranslationResult(codonDisplayChars, (frame == SequenceViewerTranslationFrame.Frame1 && originalResidueIndexForResult <= 2) || (frame == SequenceViewerTranslationFrame.Frame1Reverse && originalResidueIndexForResult >= model.residues.getSequenceLength(sequenceIndex) - 3), false, frameOffset);
    }

    /**
     * Selects what computeTranslationInfo and translateAnnotation produce. FrameOffset and
     * ResidueNumber yield Integers and All yields a TranslationResult; any other type reaching
     * translateAnnotation gets the codon String, and computeTranslationInfo rejects Bases.
     */
    private static enum TranslationInformation {
        Bases,
        FrameOffset,
        ResidueNumber,
        All//Will return a TranslationResult
    }
    /**
    * @return false; the NNN placeholder for codons of truncated annotations is currently disabled
    */
    public static boolean isNnnPlaceholderEnabled() {
        // Because this returns false, translateAnnotation keeps the bases it read even for
        // truncated annotations.
        return false;
    }

    /**
     * Obtain information about the codon spanning the specified position (as determined by the annotation bounds,
     * not including gaps.)
     */
    private Object translateAnnotation(final int position, final boolean frame, final SimpleListener stopForAWhile, SequenceAnnotationWrapper annotation, int sequenceIndex, TranslationInformation type) {
        int intFrameOffset;
        // The annotation's intervals are walked in order, counting non-gap bases upstream of
        // position, which gives the distance from the codon start and so the codon position. Only
        // after that is the codon itself read, stepping across intervals.
        int numberOfSegments = annotation.getNumberOfIntervals();
        int dist = 0;
        // find number of non-gap bases within annotation that are upstream
        int currentIndex = position;
        int currentSegIndex=0;//index of the segment that contains position
        SequenceAnnotationInterval currentSeg = null;

        // Interval containment below uses this circular length with a 1-based index, hence
        // position + 1 in those calls.
        int alignmentLength = model.residues.getCircularLength(sequenceIndex);
        int exclusiveMaxIndex = model.residues.getSequenceLength(sequenceIndex);
        boolean isBioCircularDoc = model.isCircularSequence(sequenceIndex);
        boolean firstSegmentTruncatedAtBackbone = false;
        boolean truncatedAtBackbone = false;

        for(int i=0; i<numberOfSegments; i++) {
            SequenceAnnotationInterval thisSegment = annotation.getInterval(i);
            // truncatedAtBackbone is set by any truncated interval seen.
            // firstSegmentTruncatedAtBackbone only checks the first interval at the index its
            // direction reads from: the maximum for left-directed intervals, the minimum
            // otherwise.
            if(thisSegment.getDirection().isDirectedLeft() && thisSegment.isTruncatedAtMaximumIndex()) {
                truncatedAtBackbone = true;
            }
            if(thisSegment.getDirection().isDirectedRight() && thisSegment.isTruncatedAtMinimumIndex()) {
                truncatedAtBackbone = true;
            }
            if(i == 0) {
                firstSegmentTruncatedAtBackbone = thisSegment.getDirection().isDirectedLeft() ? thisSegment.isTruncatedAtMaximumIndex() : thisSegment.isTruncatedAtMinimumIndex();
            }
            if (thisSegment.containsOnPotentiallyCircularSequence(currentIndex + 1, alignmentLength)) {
                currentSegIndex = i;
                currentSeg = thisSegment;
                int startDistPortion ;
                int endIndex;
                // For a left-directed interval, upstream means higher indices, so residues from
                // position + 1 to the interval's maximum are counted. A maximum past the last
                // column, with no wrap and no display maximum, adds the overhang to dist; an end
                // of 105 with last column 99 adds 6 and counts up to 99.
                if (thisSegment.getDirection().isDirectedLeft()) {
                    endIndex = thisSegment.getMaximumIndex()-1;
                    int length = model.residues.getAlignmentLength(sequenceIndex);
                    int correctedDisplayedLength = length-1;
                    if(endIndex > correctedDisplayedLength && !model.sequenceFilter.allowsCircularWrap(sequenceIndex) && model.getDisplayMaxLength()<=0) {
                        int amtToAdd = endIndex - correctedDisplayedLength;
                        dist += amtToAdd;
                        endIndex = correctedDisplayedLength;
                    }
                    startDistPortion = model.residues.countResidues(sequenceIndex, currentIndex + 1, endIndex, stopForAWhile);
                } else {
                    // Right-directed intervals count from the interval's start up to position - 1.
                    // A start before the first residue adds the shortfall instead: start 2 with
                    // first residue 5 adds 3 and counts from 5.
                    endIndex = thisSegment.getMinimumIndex()-1;
                    //Handle the case where the index is too low
                    int firstResidueIndex = model.residues.getFirstResidueIndex(sequenceIndex);
                    if(endIndex < firstResidueIndex && !model.sequenceFilter.allowsCircularWrap(sequenceIndex) && model.getDisplayMaxLength()<=0) {
                        int amtToAdd = endIndex - firstResidueIndex;
                        dist -= amtToAdd;
                        endIndex = firstResidueIndex;
                    }
                    startDistPortion = model.residues.countResidues(sequenceIndex, endIndex, currentIndex-1, stopForAWhile);
                }
                if(startDistPortion == Integer.MIN_VALUE) {
                    return null;//gave up
                }
                dist += startDistPortion;
                break;
            }
            else {
                if (thisSegment.isTruncatedAtMinimumIndex() || thisSegment.isTruncatedAtMaximumIndex()) {
                    truncatedAtBackbone = true;
                }
                // Intervals wholly before the containing one contribute all their non-gap
                // residues.
                int result = model.residues.countResidues(sequenceIndex, thisSegment.getMinimumIndex()-1, thisSegment.getMaximumIndex() - 1, stopForAWhile);
                if(result == Integer.MIN_VALUE) {
                    return null;//gave up
                }
                dist += result;
            }
        }

        if(currentSeg == null) {
            throw new IllegalStateException("The given index ("+position+")is not contained in this annotation. originalResidueIndex="+position+" sequenceLength="+exclusiveMaxIndex+" sequenceLengthIfCircular="+alignmentLength+" Annotation="+annotation.getSequenceAnnotation()+ model.toDetailedDebugString());
        }

        // get frame offset
        int basesFromCodonStart = dist - annotation.getCodonStartIndex();
        // Bases before the annotation's codon start have no codon. Example: dist 7 and codon start
        // 1 give 6 bases, codon position 0 and residue number 2.
        if (basesFromCodonStart < 0) {
            return null;
        }

        intFrameOffset = basesFromCodonStart % 3;
        int frameIndex = intFrameOffset;

        // Positions within the first codon (0 to 2 bases in) are flagged, unless the first
        // interval is truncated at its reading start.
        boolean isAmbiguousBecauseCircular = (basesFromCodonStart <= 2) && !firstSegmentTruncatedAtBackbone;

        if (type == TranslationInformation.FrameOffset) {
            return frameIndex;
        }
        else if(type == TranslationInformation.ResidueNumber) {
            return basesFromCodonStart/3;
        }


        // The frame argument plays the forcedFrame role here: only the middle base of a codon gets
        // a codon.
        if (intFrameOffset != 1 && frame) {
            return null;
        }

        // step back frameOffset bases from the focus
        int codonStartPosition = position;
        // Steps against the reading direction until intFrameOffset non-gap bases are passed.
        // Leaving an interval continues at the end of the previous one, and leaving the first
        // interval yields null.
        while (intFrameOffset > 0) {
            codonStartPosition += currentSeg.getDirection().isDirectedLeft() ? 1 : -1;
            while (!currentSeg.containsOnPotentiallyCircularSequence(codonStartPosition + 1, alignmentLength)) {
                if(currentSegIndex == 0) { // Ran past the start of the annotation
                    return null;
                }
                currentSegIndex--;
                currentSeg = annotation.getInterval(currentSegIndex);
                codonStartPosition = currentSeg.getTo()-1;
            }
            int charToProcess = codonStartPosition;
            if(!model.residues.isGap(sequenceIndex, charToProcess)) {
                intFrameOffset--;
            }
        }
        String codonDisplayChars = "";
        // Collects three non-gap bases in reading direction, moving into following intervals as
        // needed; running past the last interval yields null. Left-directed bases are complemented
        // as they are read, so no later reversal is done.
        while (intFrameOffset < 3) {
            while (!currentSeg.containsOnPotentiallyCircularSequence(codonStartPosition + 1, alignmentLength)) {
                if(currentSegIndex == numberOfSegments-1) { // Ran past the end of the annotation
                    return null;
                }
                currentSegIndex++;
                currentSeg = annotation.getInterval(currentSegIndex);
                codonStartPosition = currentSeg.getFrom()-1;
            }
            int charToProcess = codonStartPosition;
            if(!model.residues.isGap(sequenceIndex, charToProcess)) {
                if(!isBioCircularDoc && (charToProcess < 0 || charToProcess >= exclusiveMaxIndex)) {
                    return null;//Disjoint annotation starts or ends outside the document/alignment
                }

                if(exclusiveMaxIndex == 0) {
                    return null;//Empty sequence
                }
                char residue = model.residues.getCharAt(sequenceIndex, charToProcess);
                //Complement residues read from the complementary strand
                if(currentSeg.getDirection().isDirectedLeft()) {
                    residue = model.residues.getComplement(residue);
                }
                codonDisplayChars += residue;
                intFrameOffset++;
            }
            codonStartPosition += currentSeg.getDirection().isDirectedLeft() ? -1 : 1;
        }

        //Optionally use an NNN placeholder for codons of truncated annotations
        if(truncatedAtBackbone && isNnnPlaceholderEnabled()) {
            codonDisplayChars = "NNN";
        }

        if(type == TranslationInformation.All) {
            boolean isNormalAmbiguous;
            boolean isReverseAmbiguous;
            // Pinned annotations report the first-codon flag as ambiguous and others as reverse,
            // so the two flags are never both set, as TranslationResult requires.
            if(annotation.isPinned()) {
                isNormalAmbiguous = isAmbiguousBecauseCircular;
                isReverseAmbiguous = false;
            }
            else {
                isNormalAmbiguous = false;
                isReverseAmbiguous = isAmbiguousBecauseCircular;
            }

            return new TranslationResult(codonDisplayChars, isNormalAmbiguous, isReverseAmbiguous, frameIndex);
        }
        else {
            return codonDisplayChars;
        }
    }

    /**
     * Returns the character to draw for one residue: an amino-acid code, '/' between two
     * alternatives, 0 when there is no translation, or the codon position itself as a char for the
     * outer bases of a codon with a single outcome. singleFrameOnly may only be true together with
     * showTranslationAmbiguity.
     */
    public char getTranslatedCharacter(int sequenceIndex, int originalResidueIndex, SequenceViewerTranslationFrame frame, SimpleListener simpleListener, boolean showTranslationAmbiguity, boolean singleFrameOnly) {
        GeneticCode geneticCode = model.controls.colorOptions.getGeneticCode();

        assert singleFrameOnly == false || showTranslationAmbiguity;

        TranslationResult translation = getTranslationResult(model.selectionManager.getSelectionState(), sequenceIndex, originalResidueIndex, frame, simpleListener, false);
        if(translation == null) {
            return 0;
        }

        if(showTranslationAmbiguity) {
            // Set of amino acids the codon's bases can give under the chosen genetic code.
            Set<AminoAcidState> options = GeneticCodeDialogs.getPossibleAminoAcids(geneticCode, translation.residues, translation.reverse);

            if(!singleFrameOnly && translation.ambiguous && !translation.reverse) {//We are dealing with the circular wrapping case. We should show results for both forward and backward interpretations of the sequence if possible
                // Copied into a LinkedHashSet so the forward choices stay first; the iteration
                // below depends on that order.
                options = new LinkedHashSet<AminoAcidState>(options);
                options.addAll(GeneticCodeDialogs.getPossibleAminoAcids(geneticCode, translation.residues, true));
            }

            if(singleFrameOnly) {
                //Only a single frame is shown, so more than one choice is shown as a single state
                if(options.size() > 1) {
                    options = Collections.singleton(translation.getAminoAcidState());
                }
            }
            else if(options.size() > 2) {
                //More than 2 choices are shown as a single state
                options = Collections.singleton(translation.getAminoAcidState());
            }

            // Two choices are spread over the codon's three bases: the first amino acid at
            // position 0, '/' at 1 and the second at 2, so options {K, N} draw K / N.
            Iterator<AminoAcidState> iterator = options.iterator();
            if(options.size() > 1) {
                if(translation.frameOffset == 0) {
                    return iterator.next().getCode().charAt(0);
                }
                else if(translation.frameOffset == 1) {
                    return '/';
                }
                else if (translation.frameOffset == 2) {
                    iterator.next();//Skip the first amino acid
                    return iterator.next().getCode().charAt(0);
                }
                else {
                    throw new IllegalStateException();
                }
            }
            else {
                // With one choice and all frames shown, the outer bases return their codon
                // position (0 or 2) as a char instead of a letter, so the code is drawn only at
                // the middle base. In single-frame mode every base gets the letter.
                if(translation.frameOffset != 1 && !singleFrameOnly) {
                    return (char)translation.frameOffset;
                }

                return iterator.next().getCode().charAt(0);
            }
        }
        else {
            // Without ambiguity display, the codon maps straight to one amino acid.
            AminoAcidState aminoAcid = GeneticCodeDialogs.translateCodon(geneticCode, translation.residues, translation.reverse);
            return aminoAcid.getCode().charAt(0);
        }
    }
}
