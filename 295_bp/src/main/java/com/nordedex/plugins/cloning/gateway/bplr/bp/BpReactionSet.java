package com.nordedex.plugins.cloning.gateway.bplr.bp;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteName;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteVariant;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BpReactionSet {
    /**
     * Value key built from both site variants and their directions, so two documents share a set
     * only if all four agree.
     */
    static class SiteSignature {
        final SiteVariant startSite;
        final SiteVariant endSite;
        final SequenceAnnotationInterval.Direction startDirection;
        final SequenceAnnotationInterval.Direction endDirection;

        public SiteSignature(BpReactionDocument doc) {
            SiteVariant[] sites = doc.getSites();
            this.startSite = sites[0];
            this.endSite = sites[1];
            // getSiteDirection reads the first interval of each annotation, so the document must
            // have both start and end annotations set.
            startDirection = doc.getSiteDirection(true);
            endDirection = doc.getSiteDirection(false);
        }

        @SuppressWarnings({"RedundantIfStatement"})
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SiteSignature that = (SiteSignature) o;

            if (startSite != null ? !startSite.equals(that.startSite) : that.startSite != null) return false;
            // Directions are enums and compared by identity; sites use equals, and null matches
            // only null.
            if (startDirection != that.startDirection) return false;
            if (endSite != null ? !endSite.equals(that.endSite) : that.endSite != null) return false;
            if (endDirection != that.endDirection) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = startSite != null ? startSite.hashCode() : 0;
            result = 31 * result + (endSite != null ? endSite.hashCode() : 0);
            result = 31 * result + (startDirection != null ? startDirection.hashCode() : 0);
            result = 31 * result + (endDirection != null ? endDirection.hashCode() : 0);
            return result;
        }
    }

    /**
     * Holds at most one document per site; a set is complete once it has both an attP and an attB
     * document.
     */
    private Map<Site, BpReactionDocument> documents = new HashMap<Site, BpReactionDocument>();

    private SiteSignature signature;

    BpReactionSet(SiteSignature signature) {
        this.signature = signature;
    }

    boolean isComplete() {
        return documents.size() == 2;
    }

    void addDocument(Site site, BpReactionDocument document) throws DocumentOperationException {
        if (documents.get(site) == null) {
            documents.put(site, document);
        } else {
            // Raised when a second document arrives for a site already filled, instead of
            // replacing the first.
            throw new DocumentOperationException("Sites " + new SiteName(site, signature.startSite) + " and " + new SiteName(site, signature.endSite) + " matched more than one document");
        }
    }

    BpReactionDocument getFirstDocument() {
        // Throws if the set is empty; which document comes first depends on HashMap order.
        return documents.values().iterator().next();
    }

    List<BpReactionDocument> getSiteDocuments() {
        // Always attP first, then attB; either entry is null while the set is incomplete.
        return Arrays.asList(documents.get(Site.AttP), documents.get(Site.AttB));
    }

    BpReactionDocument getDocument(Site site) {
        return documents.get(site);
    }


}
