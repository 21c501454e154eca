package com.nordedex.plugins.cloning.gateway.bplr.bp;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteVariant;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayReaction;

import java.util.Collection;
import java.util.Map;

class BpReactionDocument extends GatewayReaction {

    /**
     * Passes false as the third flag to GatewayReaction; alwaysSelectStrongest is forwarded
     * unchanged.
     */
    public BpReactionDocument(NucleotideSequenceDocument doc, Collection<Site> possibleSites, boolean alwaysSelectStrongest) throws DocumentOperationException {
        super(doc, possibleSites, false, alwaysSelectStrongest);
    }

    boolean hasMultipleAnnotations() {
        // More than two annotations means the start and end sites cannot be told apart without a
        // partner document.
        return annotations.size() > 2;
    }

    /**
     * Picks this document's start and end annotations by comparing site variants with the other
     * document's start and end. A second match for either end, or a missing end, is reported as
     * ambiguous.
     */
    void matchSites(BpReactionDocument other) throws DocumentOperationException {
        for (Map.Entry annotationEntry : annotations.entrySet()) {
            SequenceAnnotation key = (SequenceAnnotation) annotationEntry.getKey();
            // Requires other.startAnnotation and other.endAnnotation to be set, or the call fails.
            if (new SiteVariant(key.getType()).equals(new SiteVariant(other.startAnnotation.getType()))) {
                if (startAnnotation != null) {
                    reportAmbiguousSite();
                }
                startAnnotation = key;
            } else if (new SiteVariant(key.getType()).equals(new SiteVariant(other.endAnnotation.getType()))) {
                if (endAnnotation != null) {
                    reportAmbiguousSite();
                }
                endAnnotation = key;
            }
        }
        if (startAnnotation == null || endAnnotation == null) {
            reportAmbiguousSite();
        }
    }

    SequenceAnnotationInterval.Direction getSiteDirection(boolean atStart) {
        SequenceAnnotation annotation = atStart ? startAnnotation : endAnnotation;
        // Only the first interval is read, so the direction comes from where the annotation
        // begins.
        SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
        return interval.getDirection();
    }
}
