package com.nordedex.plugins.cloning.gateway.bplr.bp;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttBSiteOptionValue;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteName;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteVariant;
import com.nordedex.geneious.common.sequenceconcatenation.OrderableSequence;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.gateway.attbpcr.AttBPcrOperation;
import com.nordedex.plugins.cloning.gateway.attbpcr.AttBPcrOptions;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayChainFinder;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayLigation;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

public class BpReactionRunner extends GatewayLigation {
    private final boolean pairedMode;
    private Map<Site, List<GatewayComponent>> componentsBySite;
    private Map<Boolean, GatewayComponent> componentsByVectorFlag;

    private static final String sitesRequirementMessage =
            "Your set of documents must meet one of the following conditions:<ul>" +
                    "<li>All documents have sites annotated</li>" +
                    "<li>The number of documents with no sites annotated matches the number of donor vectors with no matching expression clone</li>" +
                    "</ul>" +
                    "In the second case, the documents with no sites will be assumed to be PCR products which need AttB sites added.";

    BpReactionRunner(boolean paired, Map<Site, List<GatewayComponent>> componentsBySite, Map<Boolean, GatewayComponent> componentsByVectorFlag) {
        this.pairedMode = paired;
        this.componentsBySite = componentsBySite;
        this.componentsByVectorFlag = componentsByVectorFlag;
    }

    private static void assignAttBSites(List<BpReactionDocument> donors, ReactionAssembler assembler, List<SequenceDocument> unmatchedDocuments) throws DocumentOperationException {
        // Donors and attP documents must form exactly one cycle-free chain; its order decides
        // which attB sites each insert receives.
        List<BpReactionDocument> sharedSites = findChain(CollectionUtilities.concatenate(new Collection[]{donors, assembler.getDocuments(Site.AttP)}));
        if (sharedSites == null) {
            throw new DocumentOperationException("Donor vectors did not contain sites which could be chained");
        }

        SequenceDocument[] documents = new SequenceDocument[sharedSites.size()];
        List<BpReactionDocument> alreadyMatchedDonors = assembler.getDocuments(Site.AttB);
        boolean[] siteAssigned = new boolean[sharedSites.size()];
        // Inserts that already carry sites matching a chain link keep that position, and
        // siteAssigned marks those links so they are left alone.
        for (BpReactionDocument toBeMatched : alreadyMatchedDonors) {
            for (int i = 0; i < sharedSites.size(); i++) {
                BpReactionDocument sharedSite = sharedSites.get(i);
                if (Arrays.equals(sharedSite.getSites(), toBeMatched.getSites())) {
                    documents[i] = toBeMatched.getDocument();
                    siteAssigned[i] = true;
                    break;
                }
            }
        }
        List<SequenceDocument> orderedDocuments;
        // With several inserts the user chooses the order; each empty slot is first filled with
        // the next unmatched document.
        if(unmatchedDocuments.size() > 1) {
            int nextUnmatchedDocumentIndex = 0;
            for (int i = 0; i < documents.length; i++) {
                if(documents[i] == null) {
                    documents[i] = unmatchedDocuments.get(nextUnmatchedDocumentIndex++);
                }
            }
            orderedDocuments = AttBSiteOptions.orderDocuments(Arrays.asList(documents), siteAssigned);
        }
        else {
            // With one insert or none, every empty slot gets the first unmatched document, so
            // empty input would throw here.
            orderedDocuments = new ArrayList<SequenceDocument>();
            for (SequenceDocument document : documents) {
                orderedDocuments.add(document == null ? unmatchedDocuments.get(0) : document);
            }
        }
        // Only positions without existing sites get attB sites added, and the position decides
        // which chain link is paired with the insert.
        for(int i=0; i < orderedDocuments.size(); i++) {
            if(!siteAssigned[i]) {
                addAttBSites(assembler, orderedDocuments.get(i), sharedSites.get(i));
            }
        }
    }

    private static void addAttBSites(ReactionAssembler assembler, SequenceDocument sequenceDocument, BpReactionDocument doc) throws DocumentOperationException {
        AttBPcrOptions attBPcrOptions = new AttBPcrOptions(DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument));
        SiteVariant[] sites = doc.getSites();
        // The 5' site comes from the chain link's start variant and the 3' site from its end
        // variant; a variant with no matching option aborts.
        AttBSiteOptionValue siteOptionValue = findSiteOption(AttBSiteOptionValue.FIVE_PRIME_OPTIONS, sites[0]);
        if (siteOptionValue == null) {
            throw new DocumentOperationException(new SiteName(Site.AttB, sites[0]) + " site cannot be added to 5' end of " + sequenceDocument.getName());
        }
        attBPcrOptions.setFivePrime(siteOptionValue);
        siteOptionValue = findSiteOption(AttBSiteOptionValue.THREE_PRIME_OPTIONS, sites[1]);
        if (siteOptionValue == null) {
            throw new DocumentOperationException(new SiteName(Site.AttB, sites[1]) + " site cannot be added to 3' end of " + sequenceDocument.getName());
        }
        attBPcrOptions.setThreePrime(siteOptionValue);
        // Runs the attB PCR operation directly and keeps only its first result.
        AnnotatedPluginDocument attBSite = new AttBPcrOperation().performOperation(ProgressListener.EMPTY, attBPcrOptions).get(0);
        NucleotideSequenceDocument siteDocument = (NucleotideSequenceDocument) attBSite.getDocument();
        BpReactionDocument reactionSite = new BpReactionDocument(siteDocument, Collections.singleton(Site.AttB), false);
        assembler.addPartner(doc, reactionSite);
    }

    private static class AttBSiteOptions extends Options {

        private final SequenceOrderingOptionWithStickySequences orderOption;

        AttBSiteOptions(List<SequenceDocument> documents, boolean[] siteAssigned) throws DocumentOperationException {
            orderOption = addCustomOption(new SequenceOrderingOptionWithStickySequences("order", "Order of inserts", OrderableSequence.fromDocuments(documents), siteAssigned));
        }

        List<SequenceDocument> getOrderedDocuments() {
            List<SequenceDocument> orderedDocuments = new ArrayList<SequenceDocument>();
            for (OrderableSequence sequenceInfo : (List<OrderableSequence>) (List) orderOption.getOrderedSequences()) {
                orderedDocuments.add(sequenceInfo.document);
            }
            return orderedDocuments;
        }

        static List<SequenceDocument> orderDocuments(List<SequenceDocument> documents, boolean[] siteAssigned) throws DocumentOperationException {
            final AttBSiteOptions options = new AttBSiteOptions(documents, siteAssigned);
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            // The dialog must run on the UI thread; this call blocks until it closes, and closing
            // it without confirming becomes a cancel.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    if (!Dialogs.showOptionsDialog(options, "Order PCR Products", false)) {
                        cancelled.set(true);
                    }
                }
            });
            if (cancelled.get()) {
                throw new DocumentOperationException.Canceled();
            }
            return options.getOrderedDocuments();
        }
    }

    /**
     * Returns the first option whose variant equals the site, or null when none matches.
     */
    private static AttBSiteOptionValue findSiteOption(List<AttBSiteOptionValue> options, SiteVariant site) throws DocumentOperationException {
        for (AttBSiteOptionValue value : options) {
            if (value.siteName.variant.equals(site)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(boolean pairedReadMode, AnnotatedPluginDocument[] docs) throws DocumentOperationException {
        if (pairedMode) {
            // Paired mode takes vectors and inserts in pairs, so an odd count is rejected before
            // sorting.
            if (docs.length % 2 != 0) {
                throw new DocumentOperationException("Select an equal number of vector and insert documents");
            }
        }
        BpDocumentSorter sorter = sortDocuments(docs, componentsBySite);
        ReactionAssembler assembler = new ReactionAssembler(componentsByVectorFlag, componentsBySite, sorter);
        if (pairedMode) {
            assembler.assemble();
        } else {
            List<BpReactionDocument> centralSiteDocuments = assembler.hasChain ? assembler.chainDocuments : Collections.<BpReactionDocument>emptyList();

            List<SequenceDocument> unmatchedDocumentsList = rejectCircular(sorter.getUnmatchedDocuments());
            // Each central chain document needs exactly one plain linear insert; the error wording
            // depends on whether any inserts were given.
            if (centralSiteDocuments.size() != unmatchedDocumentsList.size()) {
                if (unmatchedDocumentsList.isEmpty()) {
                    throw new DocumentOperationException("One or more donor vectors did not have a matching expression clone or PCR product");
                } else {
                    throw new DocumentOperationException("<html><b>One or more selected documents had no sites.</b><br><br>" + sitesRequirementMessage + "<html>");
                }
            }
            if (!centralSiteDocuments.isEmpty()) {
                assignAttBSites(centralSiteDocuments, assembler, unmatchedDocumentsList);
            }
        }
        List<AnnotatedPluginDocument> products = new ArrayList<AnnotatedPluginDocument>();
        for (int i = 0; i < assembler.getReactionCount(); i++) {
            products.addAll(assembler.getReactionDocuments(i, pairedReadMode));
        }

        // add back in pass-through documents
        products.addAll(Lists.transform(sorter.getMatchedDocuments(), new Function<SequenceDocument, AnnotatedPluginDocument>() {
            public AnnotatedPluginDocument apply(SequenceDocument input) {
                return DocumentUtilities.getAnnotatedPluginDocumentThatContains(input);
            }
        }));
        return products;
    }

    private List<SequenceDocument> rejectCircular(List<SequenceDocument> sequenceDocuments) throws DocumentOperationException {
        for (SequenceDocument doc : sequenceDocuments) {
            // A circular sequence with no sites cannot be treated as a PCR product, so it fails
            // with the sites explanation.
            if (doc.isCircular()) {
                throw new DocumentOperationException("<html><b>" + doc.getName() + " has no sites.</b><br><br>" + sitesRequirementMessage);
            }
        }
        return sequenceDocuments;
    }

    private BpDocumentSorter sortDocuments(AnnotatedPluginDocument[] docs, Map<Site, List<GatewayComponent>> componentsBySite) throws DocumentOperationException {
        BpDocumentSorter sorter = new BpDocumentSorter();

        List<SequenceDocument> allDocs = SequenceUtilities.getSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        BpDocumentSorter topoReactionSorter = new BpDocumentSorter();

        for (SequenceDocument doc : allDocs) {
            boolean found = false;
            // The first site producing either several annotations or a donor vector claims the
            // document; any later site is not tried.
            for (Site site : componentsBySite.keySet()) {
                BpReactionDocument reactionDocument = new BpReactionDocument((NucleotideSequenceDocument) doc, Collections.singleton(site), false);
                if (reactionDocument.hasMultipleAnnotations()) {
                    topoReactionSorter.addDonor(site, reactionDocument);
                    found = true;
                    break;
                } else if (reactionDocument.isDonorVector()) {
                    sorter.addDonor(site, reactionDocument);
                    found = true;
                    break;
                }
            }
            if (!found) {
                sorter.sortDocument((NucleotideSequenceDocument) doc);
            }
        }
        if (!topoReactionSorter.hasNoDonors()) {
            Map.Entry<Site, BpReactionDocument> topoEntry = topoReactionSorter.getSingleEntry();
            Map.Entry<Site, BpReactionDocument> donorEntry = sorter.getSingleEntry();
            // A multi-site document can be resolved only against exactly one plain donor on a
            // different site; every other case is reported as ambiguous.
            if (topoEntry == null || donorEntry == null || topoEntry.getKey() == donorEntry.getKey()) {
                topoReactionSorter.getSingleReaction().reportAmbiguousSite();
            } else {
                topoEntry.getValue().matchSites(donorEntry.getValue());
                sorter.addDonor(topoEntry.getKey(), topoEntry.getValue());
            }
        }
        sorter.validateDonorVectors();
        return sorter;
    }

    private static List<BpReactionDocument> findChain(List<BpReactionDocument> docs) {
        GatewayChainFinder<BpReactionDocument> chainFinder = new GatewayChainFinder<BpReactionDocument>(true);
        chainFinder.addAll(docs);
        List<List<BpReactionDocument>> cycles = chainFinder.getCycles();
        // A cycle, or anything other than one chain, returns null, which callers treat as
        // unchainable.
        if (!cycles.isEmpty() || chainFinder.getChains().size() != 1) {
            return null;
        }
        return chainFinder.getChains().get(0);
    }
}
