package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.sharedCloning.CloningAligner;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.List;
import java.util.UUID;

/**
 * A wrapper for one sequence taken from a parent wrapper that may hold a list of sequences. Its
 * enzyme, synthesis flag, orientation and left overhang all come from the parent.
 */
public class GoldenGateSingleSequenceWrapper extends GoldenGateSequenceWrapper {
    private final GoldenGateSequenceWrapper parentWrapper;
    private final int sequenceIndex;

    public GoldenGateSingleSequenceWrapper(AnnotatedPluginDocument document, GoldenGateSequenceWrapper parent, int sequenceIndex, UUID uuid) {
        // Only the parent's first enzyme is used, so the parent must have at least one enzyme.
        super(document, parent.getEnzymes().get(0), parent.isSynthesize());
        this.parentWrapper = parent;
        this.sequenceIndex = sequenceIndex;
        this.uuid = uuid;
        reversed = parent.isReversed();

        this.leftOverhang = parent.getLeftOverhang();
    }

    @Override
    protected CloningAligner createPairing(CloningSequenceWrapper wrapperA, CloningSequenceWrapper wrapperB) {
        return new GoldenGateAligner(wrapperA, this,
                wrapperB, scoringMatrix,
                isSynthesize());
    }

    @Override
    public URN getUrn() {
        AnnotatedPluginDocument document = parentWrapper.getAnnotatedDocument();
        // The URN belongs to the parent's document, so every single-sequence wrapper from the same
        // list reports the same URN.
        return document == null ? null : document.getURN();
    }

    @Override
    public SequenceDocument getSequence() throws DocumentOperationException {
        AnnotatedPluginDocument apd = getParentDocument();
        if(apd == null) {
            return null;
        }
        PluginDocument document = apd.getDocument();

        // For a list document, sequenceIndex picks one entry from its nucleotide sequences and
        // must be within that list's range.
        if (SequenceListDocument.class.isAssignableFrom(document.getClass())) {
            SequenceListDocument listDocument = (SequenceListDocument) document;
            List<? extends SequenceDocument> referencedSequences = listDocument.getNucleotideSequences();
            return (SequenceDocument) referencedSequences.get(sequenceIndex);
        }

        return (SequenceDocument) document;
    }

    @Override
    protected AnnotatedPluginDocument getParentDocument() {
        return parentWrapper.getAnnotatedDocument();
    }

    @Override
    public int getSequenceCount() {
        return 1;
    }

    @Override
    protected void updateReactions() {
        // parentWrapper is null while the superclass constructor is still running, because fields
        // are assigned only after super(...) returns; the default reactions are used in that case.
        if (parentWrapper == null) {
            super.updateReactions();
        } else {
            // When synthesizing, fresh reactions are built from the parent's type, overhang and
            // side, so this wrapper never shares the parent's reaction objects.
            if (isSynthesize()) {
                CloningReaction leftReaction = parentWrapper.getLeftReaction();
                CloningReaction rightReaction = parentWrapper.getRightReaction();

                setLeftReaction(new GoldenGateReaction(leftReaction.getType(), leftReaction.getOverhang(), leftReaction.getSide()));
                setRightReaction(new GoldenGateReaction(rightReaction.getType(), rightReaction.getOverhang(), rightReaction.getSide()));

                this.leftReaction.setEnabled(leftReaction.isEnabled());
                this.rightReaction.setEnabled(rightReaction.isEnabled());
            } else {
                // Without synthesis, the reaction types, enabled state, annotation and cut site
                // are all copied from the parent's reactions.
                super.setReactionTypes(parentWrapper.getLeftReaction().getType(), parentWrapper.getRightReaction().getType());
                this.leftReaction.setEnabled(parentWrapper.getLeftReaction().isEnabled());
                this.rightReaction.setEnabled(parentWrapper.getRightReaction().isEnabled());

                leftReaction.setAnnotation(parentWrapper.getLeftReaction().getAnnotation());
                rightReaction.setAnnotation(parentWrapper.getRightReaction().getAnnotation());

                leftReaction.setCutSite(parentWrapper.getLeftReaction().getCutSite());
                rightReaction.setCutSite(parentWrapper.getRightReaction().getCutSite());
            }
        }
    }

    @Override
    public void assignOverhangs(int[] overhangPositions) throws DocumentOperationException {
        super.assignOverhangs(overhangPositions);

        if (isSynthesize()) {
            // Only the first LEFT_TO_RIGHT overhang goes to the left reaction and only the first
            // RIGHT_TO_LEFT overhang goes to the right reaction; any later overhang in the same
            // direction is ignored.
            for (GoldenGateOverhang overhang : overhangs) {
                if (!leftReaction.isOverhangAssigned() && overhang.getDirection() == GoldenGateOverhang.Direction.LEFT_TO_RIGHT) {
                    leftReaction.setOverhang(overhang);
                    leftReaction.setOverhangAssigned(true);
                } else if (!rightReaction.isOverhangAssigned() && overhang.getDirection() == GoldenGateOverhang.Direction.RIGHT_TO_LEFT) {
                    rightReaction.setOverhang(overhang);
                    rightReaction.setOverhangAssigned(true);
                }
            }
        }
    }
}
