/*
 * Overhang for parts cloning, treated as blunt: one constructor relabels the shared setup as a
 * Parts reaction, and the other passes "blunt" with a cut position. The sequence and description
 * are empty strings.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

public class PartsOverhang extends CloningOverhang {
    public PartsOverhang(CloningSequenceWrapper sequenceWrapper, boolean isLeftReaction) {
        super(sequenceWrapper, isLeftReaction);
        reactionType = CloningReaction.Type.Parts;
    }

    public PartsOverhang(CloningSequenceWrapper sequenceWrapper, CutPosition cut) {
        super(sequenceWrapper, "blunt", cut, CloningReaction.Type.Parts);
    }

    @Override
    public String getOverhangSequence(Boolean aBoolean) {
        return "";
    }

    @Override
    public String getOverhangDescription(){ return ""; };

    /**
     * Returns false for either argument, so no two parts overhangs ever count as compatible.
     */
    @Override
    public Boolean isCompatible(boolean type) { return false; };
}
