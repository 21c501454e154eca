package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.cloning.newgibson.GibsonOptions.Exonuclease;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.Collections;

/**
 * Overhang for Gibson Assembly; its sequence is always empty, and the exonuclease decides which
 * strand is the exonuclease strand.
 */
public class GibsonOverhang extends CloningOverhang {

    // Exonuclease used by the reaction of this overhang
    private final Exonuclease exonuclease;

    public GibsonOverhang(CloningSequenceWrapper wrapper, boolean topStrand, Exonuclease exonuclease) {
        super(wrapper, topStrand);
        this.exonuclease = exonuclease;
        this.type = CloningReaction.Type.Gibson;
    }

    /**
     * Creates an overhang from an overhang annotation, oriented to suit the exonuclease.
     *
     * @param wrapper            Wrapper containing the sequence we're using
     * @param overhangAnnotation Annotation for the overhang
     * @param exonuclease        exonuclease used by the reaction of this overhang
     */
    public GibsonOverhang(CloningSequenceWrapper wrapper, SequenceAnnotation overhangAnnotation, Exonuclease exonuclease) {
        super(wrapper, orientAnnotation(overhangAnnotation, exonuclease));
        this.exonuclease = exonuclease;
        this.type = CloningReaction.Type.Gibson;
    }

    /**
     * Orients the annotation so it runs left to right when the top strand is chewed back, and
     * right to left otherwise; with no exonuclease the annotation is returned as given.
     */
    private static SequenceAnnotation orientAnnotation(SequenceAnnotation annotation, Exonuclease exonuclease) {
        SequenceAnnotationInterval interval = annotation.getInterval();
        SequenceAnnotation reverseAnnotation = new SequenceAnnotation(annotation);
        reverseAnnotation.setIntervals(Collections.singletonList(interval.getReverse()));


        // An interval starting at base 1 is taken as the left end; anything else counts as the
        // right end.
        boolean isLeft = interval.getMinimumIndex() == 1;   // Overhang starts at the first base
        // The 3' exonuclease acts on the top strand at the left end, the 5' exonuclease at the
        // right end.
        boolean topStrand =
                (exonuclease == Exonuclease.ThreePrime && isLeft) || (exonuclease == Exonuclease.FivePrime && !isLeft);
        if (topStrand) {
            if (interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                return annotation;
            } else {
                return reverseAnnotation;
            }
        } else if (exonuclease != Exonuclease.None) {
            if (interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                return reverseAnnotation;
            } else {
                return annotation;
            }
        } else {
            return annotation;
        }
    }

    /**
     * Copies an existing overhang but keeps the given exonuclease, since the base copy has none.
     */
    private GibsonOverhang(CloningOverhang toClone, Exonuclease exonuclease) {
        super(toClone, CloningReaction.Type.Gibson);
        this.exonuclease = exonuclease;
    }

    /**
     * Builds a copy moved by sequenceShift bases; e.g. an overhang over [10,14) with shift 5 reads
     * bases 15..18 of the wrapped sequence.
     */
    public static GibsonOverhang shiftOverhang(GibsonOverhang overhang, int sequenceShift) {
        CutPosition newCutPosition = new CutPosition(overhang.cutPosition, sequenceShift);
        int from = overhang.getInterval().getMin() + sequenceShift;
        int to = overhang.getInterval().getMaxExclusive() + sequenceShift;
        CloningSequenceWrapper wrapper = overhang.getSequenceWrapper();
        // Blunt overhangs keep their own sequence; others reread the shifted range, which must lie
        // inside the sequence or substring throws.
        String seq = overhang.isBlunt() ? overhang.getSequence() : wrapper.getSequenceDocument().getSequenceString().substring(from, to);
        return new GibsonOverhang(new CloningOverhang(wrapper, seq, newCutPosition, CloningReaction.Type.Gibson), overhang.exonuclease);
    }

    /**
     * Always returns an empty string.
     */
    @Override
    public String getSequenceForStrand(Boolean topStrand) {
        return "";
    }

    @Override
    public String getSequence() {
        return "";
    }

    //Returns which strand is the exonuclease strand for the top strand.
    //Returns null if blunt
    @Override
    public Boolean isTopStrand(boolean topStrand) {
        // Blunt when there is no exonuclease, so there is no exonuclease strand.
        if (exonuclease == Exonuclease.None) {
            return null;
        } else {
            // With the 3' exonuclease the answer matches the strand asked about; with the 5' one
            // it is the opposite.
            return topStrand == (exonuclease == Exonuclease.ThreePrime);
        }
    }
}
