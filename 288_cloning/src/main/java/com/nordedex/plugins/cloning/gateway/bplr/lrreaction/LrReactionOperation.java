/*
 * Registers the LR operation: attR sites mark the destination vector and attL sites an entry
 * clone, with the same Boolean component map as LrReaction's defaults. Each request for a reaction
 * yields a fresh LrReaction.
 */
package com.nordedex.plugins.cloning.gateway.bplr.lrreaction;

import com.nordedex.geneious.common.ListUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.plugins.cloning.gateway.clonase.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.clonase.GatewayLigationOperation;
import com.nordedex.plugins.cloning.gateway.clonase.GatewayOperation;

import java.util.Collections;
import java.util.Map;

public class LrReactionOperation extends GatewayLigationOperation {

    public LrReactionOperation() {
        super(describeComponents(), "LR",
                new ComponentSet(Site.AttR, Collections.singletonList(GatewayComponent.DestinationVector)),
                new ComponentSet(Site.AttL, Collections.singletonList(GatewayComponent.EntryClone)));
    }

    static Map<Boolean, GatewayComponent> describeComponents() {
        return ListUtilities.mergeMaps(new Map[]{ListUtilities.mapOf(false, GatewayComponent.ExpressionClone),
                ListUtilities.mapOf(true, GatewayComponent.DonorVector)});
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.cloning.gateway.bplr.LrReactionOperation";
    }

    /**
     * The flag only feeds the assertion. With assertions enabled, getReaction(false) fails here;
     * otherwise a new LrReaction is returned either way.
     */
    public LrReaction newReaction(boolean withAllComponents) {
        assert withAllComponents : "There is no version of the LR reaction where not everything must react";
        LrReaction rv = new LrReaction();
        return rv;
    }

    @Override
    public GatewayOperation getReaction(boolean standalone) {
        return newReaction(standalone);
    }
}
