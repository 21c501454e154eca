package com.nordedex.plugins.cloning.gateway.bplr.lr;

import com.nordedex.geneious.common.A;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayLigationOperation;
import com.nordedex.plugins.cloning.gateway.reaction.ReactionOperation;

import java.util.Collections;
import java.util.Map;

public class LrReactionOperation extends GatewayLigationOperation {

    public LrReactionOperation() {
        // The LR reaction pairs an attR-carrying destination vector with an attL-carrying entry
        // clone.
        super(buildComponentMap(), "LR",
                new SiteComponents(Site.AttR, Collections.singletonList(GatewayComponent.DestinationVector)),
                new SiteComponents(Site.AttL, Collections.singletonList(GatewayComponent.EntryClone))
        );
    }

    static Map<Boolean, GatewayComponent> buildComponentMap() {
        return A.a(new Map[]{
                A.a(Boolean.FALSE, GatewayComponent.ExpressionClone),
                A.a(Boolean.TRUE, GatewayComponent.DonorVector)
        });
    }

    /**
     * The LR reaction only runs with allMustReact set; the assertion enforces this only when
     * assertions are enabled.
     */
    public LrReaction newReaction(boolean allMustReact)
    {
        assert allMustReact : "There is no version of the LR reaction where not everything must react";
        return new LrReaction();
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.cloning.gateway.bplr.LrReactionOperation";
    }

    @Override
    public ReactionOperation createReaction(boolean allMustReact) {
        return newReaction(allMustReact);
    }
}
