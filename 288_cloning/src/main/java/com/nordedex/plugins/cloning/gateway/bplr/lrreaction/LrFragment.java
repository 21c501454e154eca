/*
 * Wraps a document as an LR reactant over the attR and attL sites it is given. It can reselect its
 * left and right site annotations so they line up with another reactant's ends.
 */
package com.nordedex.plugins.cloning.gateway.bplr.lrreaction;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttSiteInfo;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.gateway.clonase.GatewayReactant;

import java.util.Collection;

/**
 * Handles the att site annotations of an LR reactant.
 */
class LrFragment extends GatewayReactant {
    public LrFragment(NucleotideSequenceDocument template, Collection<Site> possible, boolean standalone) throws DocumentOperationException {
        super(template, possible, true, standalone);
    }

    /**
     * Skips own sites of the same kind as the other's left site. A site numbered like the other's
     * left end becomes left, and one numbered like its right end becomes right; a second match at
     * either end returns false. Only when both ends are found are leftSite and rightSite replaced.
     * Example: against attL1 and attL2, own sites attR1, attR2, attL3 and attL4 skip both attL
     * sites and pick attR1 and attR2.
     */
    boolean matchesSitePairs(GatewayReactant other) {
        SequenceAnnotation correspondingLeft = null;
        SequenceAnnotation correspondingRight = null;
        AttSiteInfo matchingLeft = other.siteFor(true);
        AttSiteInfo matchingRight = other.siteFor(false);
        for (SequenceAnnotation site : siteMap.keySet()) {
            AttSiteInfo match = new AttSiteInfo(site.getType(), true);
            if (match.site == matchingLeft.site) {
                continue;
            }
            if (match.siteName.number == matchingLeft.siteName.number) {
                if (correspondingLeft != null) {
                    return false;
                }
                correspondingLeft = site;
                continue;
            }
            if (match.siteName.number == matchingRight.siteName.number) {
                if (correspondingRight != null) {
                    return false;
                }
                correspondingRight = site;
            }
        }
        if (correspondingLeft != null && correspondingRight != null) {
            leftSite = correspondingLeft;
            rightSite = correspondingRight;
            return true;
        }
        return false;
    }
}
