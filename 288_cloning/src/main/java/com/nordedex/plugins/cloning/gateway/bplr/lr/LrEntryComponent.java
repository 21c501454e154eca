/*
 * Wraps a sequence document as an att-site component for the LR reaction. It adds a check that,
 * for a component carrying two site pairs, picks the left and right sites that fit another
 * component.
 */
package com.nordedex.plugins.cloning.gateway.bplr.lr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteEnd;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.gateway.reaction.AttSequence;

import java.util.Collection;

class LrEntryComponent extends AttSequence {
    public LrEntryComponent(NucleotideSequenceDocument document, Collection<Site> reactiveSites, boolean noisy) throws DocumentOperationException {
        super(document, reactiveSites, true, noisy);
    }

    /**
     * Skips every site of this component whose site equals the other component's left site. A
     * remaining site whose direction equals the other's left direction becomes the left match, and
     * one whose direction equals the other's right direction becomes the right match. Two
     * candidates for the same side give false at once. Only when both sides are found are leftSite
     * and rightSite overwritten and true returned, so a false result leaves both unchanged.
     */
    boolean hasCompatibleSites(AttSequence other) {

        SequenceAnnotation left = null;
        SequenceAnnotation right = null;

        SiteEnd leftWant = other.getSiteInfo(true);
        SiteEnd rightWant = other.getSiteInfo(false);
        for (SequenceAnnotation annotation : sitesByAnnotation.keySet()) {
            SiteEnd info = new SiteEnd(annotation.getType(), true);
            if (info.site == leftWant.site) {
                continue;
            }
            int dir = info.direction.value;
            if (dir == leftWant.direction.value) {
                if (left != null) {
                    return false;
                }
                left = annotation;
            } else if (dir == rightWant.direction.value) {
                if (right != null) {
                    return false;
                }
                right = annotation;
            }
        }
        if (left != null && right != null) {
            this.leftSite = left;
            this.rightSite = right;
            return true;
        }
        return false;
    }    
}
