package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;

public class GoldenGateOverhang extends CloningOverhang {
    private Direction direction;

    GoldenGateOverhang(GoldenGateSequenceWrapper sequenceWrapper, RestrictionInformation cutPattern) {
        this(sequenceWrapper, cutPattern, null);
    }

    private GoldenGateOverhang(GoldenGateSequenceWrapper sequenceWrapper, RestrictionInformation cutPattern, SequenceCharSequence origin) {
        super(sequenceWrapper, cutPattern, origin);
        // Direction must be set before updateStrandFlags, which reads it to mark the left or right
        // end.
        direction = computeDirection(cutPattern, cutPosition);
        updateStrandFlags();
    }

    @Override
    public Strand getStrand() {
        int overhangLength = cutPosition.getOverhang().getLength();
        // The two comparisons are joined with ==, which acts as XNOR. The top strand is chosen
        // when a left-to-right overhang has positive length, or a right-to-left or undirected
        // overhang has non-positive length.
        if(direction == Direction.LEFT_TO_RIGHT == overhangLength > 0) {
            return Strand.TOP_STRAND;
        }else {
            return Strand.BOTTOM_STRAND;
        }
    }

    GoldenGateOverhang(GoldenGateSequenceWrapper sequenceWrapper, SequenceAnnotation overhangAnnotation, Direction direction) {
        super(sequenceWrapper, overhangAnnotation);
        this.direction = direction;
        updateStrandFlags();
    }

    GoldenGateOverhang(CloningOverhang toClone) {
        super(toClone, CloningReaction.Type.PrimerExtension);
        if(toClone instanceof GoldenGateOverhang) {
            direction = ((GoldenGateOverhang)toClone).getDirection2();
        }

        // This overwrites the direction copied from the GoldenGateOverhang just above, so the
        // direction always comes from restrictionInformation and cutPosition.
        direction = computeDirection(restrictionInformation, cutPosition);
        updateStrandFlags();
    }

    /**
     * Creates an overhang matching the one passed in, facing the opposite direction.
     */
    GoldenGateOverhang(GoldenGateSequenceWrapper sequenceWrapper, GoldenGateOverhang compatibleOverhang, SequenceAnnotation fivePrime) {
        super(sequenceWrapper, compatibleOverhang, fivePrime);
        // An UNDIRECTED source produces LEFT_TO_RIGHT here.
        direction = compatibleOverhang.getDirection2() == Direction.LEFT_TO_RIGHT ? Direction.RIGHT_TO_LEFT : Direction.LEFT_TO_RIGHT;
        updateStrandFlags();
    }

    GoldenGateOverhang(GoldenGateSequenceWrapper sequenceWrapper, String overhangSequence, CutPosition cutPosition, Direction direction) {
        super(sequenceWrapper, overhangSequence,cutPosition, CloningReaction.Type.PrimerExtension);
        this.direction = direction;
        updateStrandFlags();
    }

    private void updateStrandFlags() {
        setAtLeftEnd(direction == Direction.LEFT_TO_RIGHT);
        setAtRightEnd(direction == Direction.RIGHT_TO_LEFT);
    }

    @Override
    protected CutPosition toCutPosition(SequenceAnnotationInterval interval) {
        // An interval starting at index 1 is treated as a left-end overhang. Anything else is
        // treated as a right-end overhang, with cuts taken from its far ends.
        direction = (interval.getMinimumIndex() == 1) ? Direction.LEFT_TO_RIGHT : Direction.RIGHT_TO_LEFT;

        if(direction == Direction.LEFT_TO_RIGHT) {
            return super.toCutPosition(interval);
        }

        if(interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
            // For a forward interval from 5 to 8 this gives a top cut of 8 and a bottom cut of 4.
            // A reverse interval gives to-1 and from.
            return new CutPosition(interval.getTo(), interval.getFrom() - 1);
        }else {
            return new CutPosition(interval.getTo() - 1, interval.getFrom());
        }
    }

    public Direction getDirection2() {
        return direction;
    }

    protected enum Direction {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, UNDIRECTED
    }

    protected static Direction computeDirection(RestrictionInformation pattern, CutPosition cutPosition) {
        if(pattern == null) {
            return Direction.UNDIRECTED;
        }
        int recognitionSiteEnd = pattern.getRecognitionSite().getEnd();
        int recognitionSiteStart = pattern.getRecognitionSite().getStart();

        // A cut before the site start points right-to-left, and a cut past the site end points
        // left-to-right. Cuts on both sides, or on neither, are undirected.
        boolean rightToLeft = Math.min(cutPosition.bottomStrandCut, cutPosition.topStrandCut) < recognitionSiteStart;
        boolean leftToRight = Math.max(cutPosition.bottomStrandCut, cutPosition.topStrandCut) > recognitionSiteEnd;

        if(rightToLeft && leftToRight) {
            return Direction.UNDIRECTED;
        }

        if(rightToLeft) {
            return Direction.RIGHT_TO_LEFT;
        }
        if(leftToRight) {
            return Direction.LEFT_TO_RIGHT;
        }
        return Direction.UNDIRECTED;
    }

    @Override
    public boolean isCompatibleWith(CloningOverhang overhangToMatch) {
        if(!super.isCompatibleWith(overhangToMatch)) {
            return false;
        }
        GoldenGateOverhang goldenGateOverhang = (GoldenGateOverhang) overhangToMatch;
        // Compatible overhangs must face the same way. The cast assumes the superclass check
        // passes only for GoldenGateOverhang instances.
        return goldenGateOverhang.getDirection2() == direction;
    }

    @Override
    public boolean isComplementaryTo(CloningOverhang overhang1) {
        if(!super.isComplementaryTo(overhang1)) {
            return false;
        }
        GoldenGateOverhang goldenGateOverhang = (GoldenGateOverhang)overhang1;
        // Complementary overhangs must face opposite ways so that they can ligate end to end.
        return goldenGateOverhang.getDirection2() != direction;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // hashCode includes direction while equals does not, so two equal overhangs with different
        // directions get different hashes.
        result = 31 * result + direction.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
