/*
 * Builds the text label for one BP reaction component from its map of site to candidate, naming
 * the attB side and, when asked, the attP donor vector.
 */
package com.nordedex.plugins.cloning.gateway.bplr.bp;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.plugins.cloning.gateway.reaction.ComponentLabels;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayComponent;

import java.util.Map;

class ProductDescriptor {
    private Map<Site, ReactionCandidate> sites;


    ProductDescriptor(Map<Site, ReactionCandidate> sites) {
        this.sites = sites;
    }
    
    /**
     * The attB candidate is labelled as a PCR product when its document is linear and as an
     * expression clone when it is circular. Unless omitDonor is set, the attP candidate's donor
     * vector label follows on a new line. Both sites must be present in the map, since a missing
     * one comes back null from get and the call then fails.
     */
    String describe(boolean omitDonor) {
        ReactionCandidate attb = sites.get(Site.AttB);
        GatewayComponent type = !attb.getDocument().isCircular() ? GatewayComponent.PcrProduct : GatewayComponent.ExpressionClone;
        String firstResult = ComponentLabels.describeComponent(type, attb.getSourceDocument());
        if (!omitDonor) {
            ReactionCandidate attp = sites.get(Site.AttP);
            String secondResult = ComponentLabels.describeComponent(GatewayComponent.DonorVector, attp.getSourceDocument());
            firstResult += "\n" + secondResult;
        }
        return firstResult;
    }

    
}
