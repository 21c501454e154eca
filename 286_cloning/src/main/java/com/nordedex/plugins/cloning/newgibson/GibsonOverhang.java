/*
 * Gibson overhang that carries the exonuclease setting and fixes the reaction type to Gibson. When
 * an overhang is built from a sequence annotation, the annotation's direction is first aligned to
 * the exonuclease and to whether the annotation starts at position 1. shiftOverhang rebuilds an
 * overhang at a cut moved by an offset, keeping its exonuclease. isCorrectlyOriented compares the
 * overhang's side with the exonuclease.
 */
package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.Collections;

public class GibsonOverhang extends CloningOverhang {

    private final GibsonOptions.Exonuclease exonuclease;

    public GibsonOverhang(CloningSequenceWrapper wrapper, boolean isLeft, GibsonOptions.Exonuclease exonuclease) {
        super(wrapper, isLeft);
        // Stored so that isCorrectlyOriented and shiftOverhang can use the setting later.
        this.exonuclease = exonuclease;
        reactionType = CloningReaction.Type.Gibson;
    }

    public GibsonOverhang(CloningSequenceWrapper wrapper, SequenceAnnotation seqAnnotation, GibsonOptions.Exonuclease exonuclease) {
        // The annotation must be adjusted in a static helper because the adjusted value is needed
        // inside the super constructor call.
        super(wrapper, adjustAnnotationForExonuclease(seqAnnotation, exonuclease));
        this.exonuclease = exonuclease;
       reactionType = CloningReaction.Type.Gibson;
    }

    private static SequenceAnnotation adjustAnnotationForExonuclease(SequenceAnnotation annotation, GibsonOptions.Exonuclease exonuclease) {

        SequenceAnnotationInterval currentInterval = annotation.getInterval();

        // The reversed copy is built in every case, but it is only returned when the rules below
        // choose it.
        SequenceAnnotation exoFlippedAnnotation = new SequenceAnnotation(annotation);
        SequenceAnnotationInterval inverseInterval = currentInterval.getReverse();

        exoFlippedAnnotation.setIntervals(Collections.singletonList(inverseInterval));

        boolean startsAt1 = currentInterval.getMinimumIndex() == 1;

        // ThreePrime at index 1 or FivePrime elsewhere keeps left-to-right and reverses
        // right-to-left; the other exonuclease cases do the opposite, and None keeps it. Example:
        // ThreePrime, interval starting at 1, right-to-left gives the reversed copy.
        if ((exonuclease == GibsonOptions.Exonuclease.ThreePrime && startsAt1) || (exonuclease == GibsonOptions.Exonuclease.FivePrime && !startsAt1)) {
            return currentInterval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight ? annotation : exoFlippedAnnotation;
        } else if (exonuclease != GibsonOptions.Exonuclease.None) {
            return currentInterval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight ? exoFlippedAnnotation : annotation;
        }
        return annotation;
    }


    private GibsonOverhang(CloningOverhang co, GibsonOptions.Exonuclease exonuclease) {
        // Copies an existing overhang into a Gibson one; used by shiftOverhang to attach the
        // exonuclease.
        super(co, CloningReaction.Type.Gibson);
        this.exonuclease = exonuclease;
    }

    /**
     * Create a new GibsonOverhang based off the original overhang shifted by the offSet amount, i.e. where would the
     * overhang sit if it had been imported with a rotated backbone.
     *
     * @param go        The overhang to shift
     * @param dX The amount to shift by.
     * @return  GibsonOverhang
     */
    public static GibsonOverhang shiftOverhang(final GibsonOverhang go, int dX) {
        // The cut position is moved by dX.
        CutPosition shiftedCut = new CutPosition(go.cutPosition, dX);
        final int min = go.getRange().getMin();
        final int max = go.getRange().getMaxExclusive();
        CloningSequenceWrapper wrapper = go.getSequenceWrapper();
        // Without its own sequence, the text is cut from the wrapper sequence at [min+dX, max+dX).
        // Example: min 10, max 30, dX 5 gives characters 15 through 34; a shifted range past
        // either end makes substring throw.
        String seq = go.hasOwnSequence() ? go.getOverhangSequence() : wrapper.getSequence().getSequenceString().substring(min + dX, max + dX);
        CloningOverhang overhang = new CloningOverhang(wrapper, seq, shiftedCut, CloningReaction.Type.Gibson);
        GibsonOverhang shifted = new GibsonOverhang(overhang, go.exonuclease);

        return shifted;
    }

    @Override
    public String getDescription(Boolean cut) {
        return "";
    }

    @Override
    public String getOverhangSequence() {
        return "";
    }

    /**
     * returns true if overhang is correctly positioned for the exonuclease,
     * Null if no exonuclease
     * and false if not orientated correctly for the given exonuclease.
     */
    @Override
    public Boolean isCorrectlyOriented(boolean onRight) {
        if (exonuclease == GibsonOptions.Exonuclease.None) {
            return null;
        }
        // Example: with ThreePrime a right-side overhang gives true and a left-side one false;
        // FivePrime gives the reverse.
        return onRight == (exonuclease == GibsonOptions.Exonuclease.ThreePrime);
    }
}
