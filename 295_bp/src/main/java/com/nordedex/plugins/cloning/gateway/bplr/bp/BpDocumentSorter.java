package com.nordedex.plugins.cloning.gateway.bplr.bp;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayReaction;
import com.nordedex.plugins.cloning.gateway.bplr.lr.LrReactionOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BpDocumentSorter {
    private final Map<Site, List<BpReactionDocument>> donorsBySite = new HashMap<Site, List<BpReactionDocument>>();
    private final List<SequenceDocument> matchedDocuments = new ArrayList<SequenceDocument>();
    private final List<SequenceDocument> unmatchedDocuments = new ArrayList<SequenceDocument>();

    /**
     * Returns an entry only when exactly one site holds exactly one document; in every other case
     * it returns null.
     */
    Map.Entry<Site, BpReactionDocument> getSingleEntry() {
        if (donorsBySite.size() != 1) {
            return null;
        }
        List<BpReactionDocument> list = donorsBySite.values().iterator().next();
        if (list.size() != 1) {
            return null;
        }
        return Collections.singletonMap(donorsBySite.keySet().iterator().next(), list.get(0)).entrySet().iterator().next();
    }

    GatewayReaction getSingleReaction() {
        // Assumes at least one site with a non-empty list, and throws otherwise.
        return donorsBySite.values().iterator().next().get(0);
    }

    void sortDocument(NucleotideSequenceDocument document) throws DocumentOperationException {
        // Classifies the document against the LR reaction's sites so that donor vectors and entry
        // clones pass straight through to the output.
        GatewayReaction reaction = new GatewayReaction(document, new LrReactionOperation().getComponentsBySite().keySet(), true, false, false);
        if (reaction.isDonorVector() || reaction.isEntryClone()) {
            matchedDocuments.add(document);
        } else {
            unmatchedDocuments.add(document);
        }
    }

    List<SequenceDocument> getUnmatchedDocuments() {
        return unmatchedDocuments;
    }

    List<SequenceDocument> getMatchedDocuments() {
        return matchedDocuments;
    }

    void addDonor(Site site, BpReactionDocument doc) {
        List<BpReactionDocument> list = donorsBySite.get(site);
        if (list == null) {
            list = new ArrayList<BpReactionDocument>();
            donorsBySite.put(site, list);
        }
        list.add(doc);
    }

    boolean hasNoDonors() {
        return donorsBySite.isEmpty();
    }

    void validateDonorVectors() throws DocumentOperationException {
        for (Map.Entry<Site, List<BpReactionDocument>> entry : donorsBySite.entrySet()) {
            // Only sites flagged foundInVector need a circular sequence; linear documents on other
            // sites are accepted.
            if (entry.getKey().foundInVector) {
                for (BpReactionDocument doc : entry.getValue()) {
                    if (!doc.isCircular()) {
                        throw new DocumentOperationException("Donor vector must be circular");
                    }
                }
            }
        }
    }

    List<BpReactionDocument> getDonors(Site site) {
        // Null when no donor was added for the site.
        return donorsBySite.get(site);
    }
}
