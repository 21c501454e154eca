/*
 * Wraps a nucleotide document as a BP reactant, picks its left and right att site annotations by
 * matching them against a partner fragment's sites, and reports the strand direction of a chosen
 * site. assignAnnotations needs the partner to already have both leftSite and rightSite set, since
 * it reads their types.
 */
package com.nordedex.plugins.cloning.gateway.bplr.bpreaction;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttSiteName;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.gateway.clonase.GatewayReactant;

import java.util.Collection;
import java.util.Map;

/**
 * Handles the att site annotations of a BP reactant.
 */
public class BpFragment extends GatewayReactant {

    public BpFragment(NucleotideSequenceDocument document, Collection<Site> possible, boolean standalone) throws DocumentOperationException {
        super(document, possible, false, standalone);
    }

    boolean prepareSourceDocument() {
        return siteMap.size() > 2;  // More than two sites counts as ambiguous
    }

    /**
     * Each own site whose att name equals the partner's left site name becomes leftSite, and
     * likewise for the right. A second match on the same side calls requireAnnotated before it
     * overwrites. If the loop leaves this reactant not valid, requireAnnotated is called once
     * more.
     */
    void assignAnnotations(BpFragment otherReactant) throws DocumentOperationException {
        for (Map.Entry<SequenceAnnotation, ?> siteLine : siteMap.entrySet()) {
            SequenceAnnotation site = siteLine.getKey();
            if (new AttSiteName(site.getType()).equals(new AttSiteName(otherReactant.leftSite.getType()))) {
                if (hasLeftSite())
                    requireAnnotated();
                leftSite = site;
            } else if (new AttSiteName(site.getType()).equals(new AttSiteName(otherReactant.rightSite.getType()))) {
                if (hasRightSite()) {
                    requireAnnotated();
                }
                rightSite = site;
            }
        }
        if (!isValid()) {
            requireAnnotated();
        }
    }

    /**
     * Returns the direction of the first interval of the left site when the flag is true,
     * otherwise of the right site; that site must be set and have at least one interval.
     */
    SequenceAnnotationInterval.Direction computeInterval(boolean leftSite) {
        return (leftSite ? this.leftSite.getIntervals().get(0) : rightSite.getIntervals().get(0)).getDirection();
    }
}
