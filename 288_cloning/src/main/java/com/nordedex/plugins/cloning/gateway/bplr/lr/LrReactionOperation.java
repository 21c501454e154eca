/*
 * Registers the LR reaction as a ligation operation that takes attR sites from destination vectors
 * and attL sites from entry clones. Each call to getReaction returns a new LrReaction simulator.
 */
package com.nordedex.plugins.cloning.gateway.bplr.lr;

import com.nordedex.geneious.common.SiteComponentMaps;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayLigationOperation;

import java.util.Collections;
import java.util.Map;

public class LrReactionOperation extends GatewayLigationOperation {
    public LrReactionOperation() {
        super(defaultComponentTypes(), "LR", new GatewaySiteGroup(Site.AttR, Collections.singletonList(GatewayComponent.DestinationVector)),
                new GatewaySiteGroup(Site.AttL, Collections.singletonList(GatewayComponent.EntryClone)));
    }
    
    /**
     * Builds a new map on each call with false mapped to expression clone and true to donor
     * vector, the same content as LrReaction.defaultComponentTypes.
     */
    static Map<Boolean, GatewayComponent> defaultComponentTypes() {
        return SiteComponentMaps.mergeMaps(SiteComponentMaps.mapOf(false, GatewayComponent.ExpressionClone), 
                SiteComponentMaps.mapOf(true, GatewayComponent.DonorVector));
    }

    @Override
    public LrReaction getReaction(boolean standalone) {
        // Only standalone runs are supported. With assertions disabled, a non-standalone request
        // still gets a plain LrReaction.
        assert standalone : "There is no version of the LR reaction where not everything must react";
        return new LrReaction();
    }

    public  String getUniqueId() {
        return "com.nordedex.plugins.cloning.gateway.bplr.LrReactionOperation";
    }



}
