/*
 * Tracks which side of an overhang a reaction uses. A left reaction marks its own overhang as used
 * on the left and its partner overhang as used on the right; a right reaction does the mirror.
 * When either overhang is replaced, the old one's flag for that side is cleared before the
 * superclass stores the new one.
 */
package com.nordedex.plugins.cloning.restrictionCloning;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;

import javax.annotation.Nullable;

public class RestrictionReaction extends CloningReaction {
    private boolean isLeftReaction;

    /**
     * Marks a non-null overhang for its side whatever the reaction type, unlike
     * setCurrentOverhang.
     */
    public RestrictionReaction(Type reactionType, CloningOverhang overhang, @Nullable RestrictionEnzyme enzyme, boolean isLeftReaction) {
        super(reactionType, overhang, enzyme);
        this.isLeftReaction = isLeftReaction;
        if(overhang != null){
            if(isLeftReaction){
                overhang.setUsedOnLeft(true);
            }else {
                overhang.setUsedOnRight(true);
            }
        }
    }

    @Override
    public void setCurrentOverhang(CloningOverhang overhang) {
        // For NoReaction or a null overhang, the new overhang is left unmarked, but the old one is
        // still cleared below.
        if (getType() == Type.NoReaction || overhang == null) {
            // Nothing to mark when there is no reaction or no overhang
        } else {
            if(isLeftReaction){
                overhang.setUsedOnLeft(true);
            } else {
                overhang.setUsedOnRight(true);
            }
        }
        // currentOverhang still holds the previous overhang here, because the superclass call that
        // replaces it comes last.
        if(currentOverhang != null){
            if(isLeftReaction){
                currentOverhang.setUsedOnLeft(false);
            } else {
                currentOverhang.setUsedOnRight(false);
            }
        }
        super.setCurrentOverhang(overhang);
    }

    @Override
    public void setPartnerOverhang(CloningOverhang overhang, boolean setCurrentReactionToo) {
        if (overhang != null) {
            if (isLeftReaction) {
                overhang.setUsedOnRight(true);
            } else {
                overhang.setUsedOnLeft(true);
            }
        }
        // The previous partner is read before the superclass stores the new one, so its flag on
        // the opposite side can be cleared.
        CloningOverhang oldOverhang = getPartnerOverhang();
        if (oldOverhang != null) {
            if (isLeftReaction) {
                oldOverhang.setUsedOnRight(false);
            } else {
                oldOverhang.setUsedOnLeft(false);
            }
        }
        super.setPartnerOverhang(overhang, setCurrentReactionToo);
    }
}
