/*
 * Overhang type for parts cloning. Every instance is tagged with CloningReaction.Type.Parts and
 * reports an empty description, an empty held sequence and a false direction. shiftOverhang builds
 * a new overhang from an existing one, moved along the same wrapped sequence by a given offset.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

public class PartsOverhang extends CloningOverhang {

    public PartsOverhang(CloningSequenceWrapper sequenceWrapper, boolean isLeftReaction) {
        super(sequenceWrapper,  isLeftReaction);
        reactionType = CloningReaction.Type.Parts;
    }

    public PartsOverhang(CloningSequenceWrapper sequenceWrapper, SequenceAnnotation sa) {
        super(sequenceWrapper, sa);
        reactionType = CloningReaction.Type.Parts;
    }

    /**
     * Copies an existing overhang and forces the reaction type to Parts.
     */
    private PartsOverhang(CloningOverhang overhang) {
        super(overhang, CloningReaction.Type.Parts);
    }

    /**
     * Both the cut position and the interval are moved by shift. For example, an interval 10..14
     * (exclusive end) with a shift of 5 reads substring(15, 19) of the wrapped sequence. That
     * substring throws StringIndexOutOfBoundsException if the shifted range leaves the sequence. A
     * held overhang instead reuses getHeldSequence, which this class overrides to return an empty
     * string.
     */
    public static PartsOverhang shiftOverhang(PartsOverhang overhang, int shift) {

        CutPosition c = new CutPosition(overhang.cutPosition, shift);
        int startPosition = overhang.getInterval().getMin() + shift;
        int endPosition = overhang.getInterval().getMaxExclusive() + shift;
        CloningSequenceWrapper sequence = overhang.getSequenceWrapper();
        String heldSequence = overhang.isSequenceHeld() ? overhang.getHeldSequence() :
                sequence.getSequence().getSequenceString().substring(startPosition, endPosition);

        return new PartsOverhang(new CloningOverhang(sequence, heldSequence, c, CloningReaction.Type.Parts));
    }

    @Override
    public String getDescription(Boolean ignored) {
        return "";
    }

    @Override
    public String getHeldSequence() {
        return "";
    }

    @Override
    public Boolean getDirection(boolean ignored) {
        return false;
    }

}
