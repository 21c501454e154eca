package com.nordedex.plugins.cloning.gateway.bplr.lr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.b;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayReaction;

import java.util.Collection;

/**
 * Wraps a document to provide additional information about it in the context of an LR reaction.
 */
class LrEntryPairing extends GatewayReaction {

    public LrEntryPairing(SequenceDocument doc, Collection<Site> attSites, boolean targetIsAntisense) throws DocumentOperationException {
        super(doc, attSites, true, targetIsAntisense);
    }

    /**
     * Picks the annotations whose site numbers match the 5' and 3' sites of the other reaction,
     * skipping annotations of the same site type as its 5' site.
     * @param other the reaction to match against
     * @return false if no unambiguous pair of annotations was found
     */
    boolean findSiteAnnotations(GatewayReaction other) {
        // At most one annotation may match each target site number; a second match makes the
        // pairing ambiguous, so the method returns false.
        SequenceAnnotation a = null, b = null;
        b a5prime = other
                .getSite(true);
        b a3prime = other
                .getSite(false);
        for (SequenceAnnotation annotation : siteMap.keySet()) {
            b site = new b(annotation.getType(), true);
            // Annotations of the other reaction's 5' site type are skipped, so only sites of the
            // complementary type are matched by number.
            if(site.a == a5prime.a) {
                continue;
            }
            int index = site.b.a;
            if(index == a5prime.b.a) {
                if(a != null) { // More than one annotation with the same site number
                    return false;
                }
                a = annotation;
            } else if(index == a3prime.b.a) {
                if(b != null) { // More than one annotation with the same site number
                    return false;
                }
                b = annotation;
            }
        }
        // Both ends must be found before firstSite and secondSite are overwritten; on failure they
        // keep their previous values.
        if(a == null || b == null) {
            return false;
        }
        firstSite = a;
        secondSite = b;
        return true;
    }
}
