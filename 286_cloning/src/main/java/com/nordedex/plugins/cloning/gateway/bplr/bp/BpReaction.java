/*
 * Runs a Gateway BP reaction over the selected sequences. Documents are sorted by the attP or attB
 * sites they carry. ReactionState then groups them by matching end sites, and each paired group is
 * reacted through SiteFragment. When not every document must react, donor fragments with no attB
 * partner can be matched to site-less linear documents, which are treated as PCR products; the
 * user orders these in a dialog, and attB sites are added to them before the reaction. Inputs that
 * end up in no group are returned unchanged after the products.
 */
package com.nordedex.plugins.cloning.gateway.bplr.bp;

import com.nordedex.geneious.common.A;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttBSiteOptionValue;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.gateway.attbpcr.AttBPcrOperation2;
import com.nordedex.plugins.cloning.gateway.attbpcr.AttBPcrOptions;
import com.nordedex.plugins.cloning.gateway.ligation.ComponentGrouping;
import com.nordedex.plugins.cloning.gateway.ligation.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.ligation.GatewayReaction;
import com.nordedex.plugins.cloning.gateway.ligation.ReactionFactory;
import com.nordedex.plugins.cloning.gateway.ligation.ReactionOutput;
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

/**
 * Simulates a BP reaction. When reacting pairs together, will try to add AttB sites
 * to sequences which are missing them.
 */
public class BpReaction extends GatewayReaction {
    /**
     * The key set of this map is the set of sites that classifyBySites tests each document
     * against, that ReactionState walks to build groups, and that the reaction factory receives.
     */
    public static final Map<Site, List<GatewayComponent>> componentsBySite = A.b(
            A.a(Site.AttP, Collections.singletonList(GatewayComponent.DonorVector)),
            A.a(Site.AttB, Arrays.asList(GatewayComponent.ExpressionClone, GatewayComponent.PcrProduct))
    );

    /**
     * Handed to ReactionState as its end components, which reactGroup passes to SiteFragment for
     * every group.
     */
    public static final Map<Boolean, GatewayComponent> componentsByEnd = A.b(
            A.a(false, GatewayComponent.EntryClone),
            A.a(true, GatewayComponent.DestinationVector)
    );

    /**
     * When true, every input must pair, and odd counts, site-less documents or leftover unpaired
     * fragments are errors. When false, leftover donors may be matched to site-less PCR products
     * instead.
     */
    private final boolean everythingMustReact;
    /**
     * Filled in reactDocuments with a view of the state's groups and passed to SiteFragment, so
     * every group reacted by this instance reports into the same summary.
     */
    private final ReactionSummary output;

    @Override
    public ReactionFactory getReactionFactory() {
        // Each call to createReaction yields a new BpReaction with the same flag, so a reaction
        // never reuses another's summary or state.
        return new ReactionFactory(componentsBySite.keySet()) {
            @Override
            protected GatewayReaction createReaction() {
                return new BpReaction(everythingMustReact);
            }
        };
    }

    /**
     * Describes a reaction by joining the descriptions of its fragments; the list is supplied by
     * setFragments before any reaction is described.
     */
    private static class ReactionSummary extends ReactionOutput {
        private List<ReactionFragment> fragments;
        @Override
        public String describe(final boolean multiline) {
            // Fragments are separated by a single newline in multiline mode and by a blank line
            // otherwise.
            return StringUtilities.join(multiline ? "\n" : "\n\n", Lists.transform(fragments, new Function<ReactionFragment, String>() {
                @Override
                public String apply(ReactionFragment reactionFragment) {
                    return reactionFragment.describe(multiline);
                }
            }));
        }

        public void setFragments(List<ReactionFragment> fragments) {
            this.fragments = fragments;
        }
    }

    public BpReaction(boolean everythingMustReact) {
        this.everythingMustReact = everythingMustReact;
        this.output = new ReactionSummary();
    }

    /**
     * Adds attB sites to the documents paired with donor fragments which have no matching attB fragment yet
     *
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    private static void addMissingAttBSites(List<AttBSiteFinder> potentialAttB, ReactionState state, List<SequenceDocument> potentialBFragment) throws DocumentOperationException {
        // One AttP fragment per group that is already paired, in group order.
        List<AttBSiteFinder> attPFragments = state.getFragmentsAt(Site.AttP);
        List<AttBSiteFinder> combined = A.a(new Collection[]{potentialAttB, attPFragments});
        // The new donors and the paired AttP fragments must link into exactly one chain with
        // nothing left over; otherwise findUniqueChain returns null and the reaction fails.
        List<AttBSiteFinder> joinFragments = findUniqueChain(combined);
        if(joinFragments == null) throw new DocumentOperationException("Donor vectors did not contain sites which could be chained");

        // Slot i of pcrProductsInOrder holds the insert for chain position i. sticky[i] marks
        // slots already filled by an existing attB fragment, which must keep their position and
        // already have sites.
        SequenceDocument[] pcrProductsInOrder = new SequenceDocument[joinFragments.size()];
        List<AttBSiteFinder> attBFragments = state.getFragmentsAt(Site.AttB);
        boolean[] sticky = new boolean[joinFragments.size()];

        for (AttBSiteFinder attBSiteFinder : attBFragments) {
            for (int i = 0; i < joinFragments.size(); i++) {
                AttBSiteFinder joinFragment = joinFragments.get(i);
                // An existing attB fragment claims the first chain position whose end-site array
                // equals its own. The break stops it from claiming a second position.
                if(Arrays.equals(joinFragment.getEndSites(), attBSiteFinder.getEndSites())) {
                    pcrProductsInOrder[i] = attBSiteFinder.getDocument();
                    sticky[i] = true;
                    break;
                }
            }
        }

        List<SequenceDocument> newAttBDocuments;
        // With several PCR products, empty slots are filled left to right in the given order and
        // the user then reorders them. For example, with three positions and an existing attB
        // fragment at position 1, sticky is [false, true, false] and products P and Q give [P,
        // fragment, Q] before the dialog.
        if(potentialBFragment.size() > 1) {
            int fill = 0;
            for (int i = 0; i < pcrProductsInOrder.length; i++) {
                SequenceDocument document = pcrProductsInOrder[i];
                if(document == null) {
                    pcrProductsInOrder[i] = potentialBFragment.get(fill++);
                }
            }

            newAttBDocuments = AttBSiteOptions.orderSequences(Arrays.asList(pcrProductsInOrder), sticky);
        }
        else {
            newAttBDocuments = new ArrayList<SequenceDocument>();
            for (SequenceDocument doc : pcrProductsInOrder) {
                newAttBDocuments.add(doc == null ? potentialBFragment.get(0) : doc);
            }
        }
        // Only non-sticky positions get new attB sites, each matched to the donor at the same
        // chain position.
        for (int i = 0; i < newAttBDocuments.size(); i++) {
            if(!sticky[i]) {
                addAttBSitesToDocument(state, newAttBDocuments.get(i), joinFragments.get(i));
            }
        }
    }

    /**
     * Adds attB sites to the specified document, and pairs it against the specified attp site.
     * If the site cannot be added, throws an exception.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    private static void addAttBSitesToDocument(ReactionState state, SequenceDocument document, AttBSiteFinder attPSiteFinder) throws DocumentOperationException {
        // The ends of the AttP fragment decide which attB options are used: element 0 sets the 5'
        // end and element 1 sets the 3' end.
        AttBPcrOptions options = new AttBPcrOptions(DocumentUtilities.createAnnotatedPluginDocument(document));
        com.nordedex.geneious.common.restrictionAnalysis.gateway.a[] donor5PrimeSite = attPSiteFinder.getEndSites();
        AttBSiteOptionValue optionToAdd5Prime = findMatchingOption(AttBSiteOptionValue.d, donor5PrimeSite[0]);

        if(optionToAdd5Prime == null) {
            throw new DocumentOperationException(new com.nordedex.geneious.common.restrictionAnalysis.gateway.b(Site.AttB, donor5PrimeSite[0]) + " site cannot be added to 5' end of " + document.getName());
        }
        AttBSiteOptionValue optionToAdd3Prime = findMatchingOption(AttBSiteOptionValue.e, donor5PrimeSite[1]);

        if(optionToAdd3Prime == null) {
            throw new DocumentOperationException(new com.nordedex.geneious.common.restrictionAnalysis.gateway.b(Site.AttB, donor5PrimeSite[1]) + " site cannot be added to 3' end of " + document.getName());
        }

        options.setFivePrimeOption(optionToAdd5Prime);
        options.setThreePrimeOption(optionToAdd3Prime);

        // Only the first document returned by the attB PCR operation is used. It gets a fresh
        // finder limited to AttB sites, and the pair is recorded against the original input
        // document, so addUnpairedDocuments will not return that input.
        SequenceDocument sequenceDocument = (SequenceDocument) new AttBPcrOperation2().createAttBDocuments(ProgressListener.EMPTY, options).get(0).getDocument();
        AttBSiteFinder attbSiteFinder = new AttBSiteFinder(sequenceDocument, Collections.singleton(Site.AttB), false);
        state.addPairedDocument(attPSiteFinder, attbSiteFinder, document);
    }

    /**
     * Options for ordering PCR products
     */
    private static class AttBSiteOptions extends Options {

        /**
         * Holds the insert order; positions flagged in fixedPCRs are passed to the option as
         * sticky.
         */
        private final SequenceOrderingOptionWithStickySequences orderingOption;


        AttBSiteOptions(List<SequenceDocument> potentialBFragments, boolean[] fixedPCRs) throws DocumentOperationException {
            List<com.nordedex.geneious.common.sequenceconcatenation.A> parts = com.nordedex.geneious.common.sequenceconcatenation.A.a(potentialBFragments);
            orderingOption = addCustomOption(new SequenceOrderingOptionWithStickySequences("order", "Order of inserts", parts, fixedPCRs));
        }

        List<SequenceDocument> getOrderedSequences() {
            List<SequenceDocument> result = new ArrayList<SequenceDocument>();
            // Reads the current order from the option, so the result reflects whatever the user
            // arranged in the dialog.
            for (com.nordedex.geneious.common.sequenceconcatenation.A part : (List<com.nordedex.geneious.common.sequenceconcatenation.A>) (List) orderingOption.c()) {
                result.add(part.a);
            }
            return result;
        }

        static List<SequenceDocument> orderSequences(List<SequenceDocument> potentialBFragments, boolean[] sticky) throws DocumentOperationException {
            final AttBSiteOptions options = new AttBSiteOptions(potentialBFragments, sticky);

            final AtomicBoolean cancelled = new AtomicBoolean(false);
            // The dialog is shown on the UI thread, and this call blocks until it closes. The
            // AtomicBoolean carries a cancel back to the calling thread, where it becomes a
            // Canceled exception.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    if(!Dialogs.showOptionsDialog(options, "Order PCR Products", false)) {
                        cancelled.set(true);
                    }
                }
            });
            if(cancelled.get()) {
                throw new DocumentOperationException.Canceled();
            }
            return options.getOrderedSequences();
        }
    }

    /**
     * Returns the first option in list order whose values contain the value for this site end, or
     * null when none does. Callers turn null into an error naming the site and the document end.
     */
    private static AttBSiteOptionValue findMatchingOption(List<AttBSiteOptionValue> optionList, com.nordedex.geneious.common.restrictionAnalysis.gateway.a siteEnd) throws DocumentOperationException {
        for (AttBSiteOptionValue option : optionList) {
            if(option.a().contains(siteEnd.a())) {
                return option;
            }
        }
        return null;
    }

    @Override
    protected ReactionOutput getOutput() {
        return output;
    }

    @Override
    protected List<SequenceDocument> reactDocuments(boolean circularAllowed, List<SequenceDocument> inputDocuments) throws DocumentOperationException {
        // In strict mode, inputs must pair one vector with one insert, so an odd count can never
        // fully react.
        if(everythingMustReact && inputDocuments.size() % 2 != 0) {
            throw new DocumentOperationException("Select an equal number of vector and insert documents");
        }
        SiteSummary summary = classifyBySites(inputDocuments, componentsBySite);
        List<SequenceDocument> notAnnotated = summary.getDocumentsWithoutSites();
        // In strict mode, any document without an attB or attP site is rejected, and all such
        // documents are named in the message.
        if(everythingMustReact && !notAnnotated.isEmpty()) {
            throw new DocumentOperationException("No attB or attP sites on " + StringUtilities.join(" or ", Lists.transform(notAnnotated, new Function<SequenceDocument, String>() {
                @Override
                public String apply(SequenceDocument document) {
                    return document.getName();
                }
            })));
        }

        ReactionState state = new ReactionState(componentsByEnd, componentsBySite, summary, output);

        // getResults is a live view of the state's groups, so groups added later by
        // addPairedDocument also appear in the summary.
        output.setFragments(state.getResults());
        List<SequenceDocument> resultDocuments = new ArrayList<SequenceDocument>();
        if(everythingMustReact) {
            state.throwPairingError();
        }
        else {
            // Unpaired donors count as waiting for PCR products only when no unpaired fragment
            // carries an attB site; otherwise the list is empty.
            List<AttBSiteFinder> potentialPcrAttBSites = state.noAttBFragments ? state.unpaired : Collections.<AttBSiteFinder>emptyList();
            List<SequenceDocument> potentialBFragments = requireLinearDocuments(summary.getUnpairedDocuments());

            // The number of site-less documents must equal the number of waiting donors. If there
            // are no site-less documents, the donors lack inserts; otherwise the extra documents
            // have no usable sites.
            if(potentialPcrAttBSites.size() != potentialBFragments.size()) {
                if(potentialBFragments.isEmpty()) {
                    throw new DocumentOperationException("One or more donor vectors did not have a matching expression clone or PCR product");
                }
                else {
                    throw new DocumentOperationException(errorString("<b>One or more selected documents had no sites.</b>"));
                }
            }
            if(!potentialPcrAttBSites.isEmpty()) {
                addMissingAttBSites(potentialPcrAttBSites, state, potentialBFragments);
            }
        }
        // Groups are reacted in list order, so groups built from existing pairs come before those
        // added for PCR products.
        for (int i=0; i < state.groupCount(); i++) {
            resultDocuments.addAll(state.reactGroup(i, circularAllowed));
        }

        addUnpairedDocuments(inputDocuments, state, resultDocuments);

        return resultDocuments;
    }

    /**
     * Keeps each input that is neither the original document of a group fragment nor a document
     * recorded by addPairedDocument. Matching is by identity, so an equal copy would still be
     * kept.
     */
    private void addUnpairedDocuments(List<SequenceDocument> inputDocuments, ReactionState state, List<SequenceDocument> resultDocuments) {
        // Did not produce any products
        outer: for (SequenceDocument input : inputDocuments) {
            for (ReactionGroup group : state.groups) {
                for (AttBSiteFinder fragment : group.getFragments()) {
                    if(fragment.getOriginalDocument() == input) {
                        continue outer;
                    }
                }
            }
            for (SequenceDocument document : state.getDocuments()) {
                if(document == input) continue outer;
            }
            resultDocuments.add(input);
        }
    }

    /**
     * Site-less documents stand in for PCR products, so a circular one is rejected. The list is
     * returned as given.
     */
    private List<SequenceDocument> requireLinearDocuments(List<SequenceDocument> documents) throws DocumentOperationException {
        for (SequenceDocument document : documents) {
            if(document.isCircular()) {
                throw new DocumentOperationException("<html><b>" + document.getName() + " has no sites.</b><br><br>" + conditionsMessage);
            }
        }
        return documents;
    }

    private static final String
            conditionsMessage = "Your set of documents must meet one of the following conditions:" +
                                "<ul>" +
                                "<li>All documents contain at least 1 annotation which is a gateway AttR, AttP, AttB or AttL type</li>" +
                                "<li>The number of documents with no sites annotated matches the number of donor vectors with no matching expression clone</li>" +
                                "</ul>" +
                                "In the second case, the documents with no sites will be assumed to be PCR products which need AttB sites added.";

    /**
     * Wraps a bold first line and the conditions list in HTML for the error dialog.
     */
    private String errorString(String firstLine) {
        return "<html>" + firstLine + "<br><br>" + conditionsMessage + "<html>";
    }



    /**
     * Sorts the documents by the gateway sites they contain.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    private SiteSummary classifyBySites(List<SequenceDocument> documents, Map<Site, List<GatewayComponent>> componentsBySite) throws DocumentOperationException {
        // Despite its name, notAnnotated is the summary that gets returned. It collects finders
        // that report some site, the documents with no site at all, and possibly one paired
        // finder. allSites collects finders that report all of their sites.
        SiteSummary notAnnotated = new SiteSummary();
        SiteSummary allSites = new SiteSummary();
        for (SequenceDocument document : documents) {
            boolean found = false;
            // Sites are tried in key order, and a document is filed under the first site it
            // carries; the break keeps it from being filed twice.
            for (Site site : componentsBySite.keySet()) {
                AttBSiteFinder finder = new AttBSiteFinder(document, Collections.singleton(site), false);
                if(finder.hasAllSites()) {
                    allSites.addFinder(site, finder);
                    found = true;
                    break;
                }
                else if(finder.hasSite()) {
                    notAnnotated.addFinder(site, finder);
                    found = true;
                    break;
                }
            }
            if(!found) {
                notAnnotated.addDocument(document);
            }
        }

        // Only the first entry of allSites is examined here. It is marked unpaired when there is
        // nothing to pair it with or when the first partial finder has the same site. Otherwise
        // the two are paired and the finder is added to the returned summary under its own site.
        if(!allSites.isEmpty()) {
            Map.Entry<Site, AttBSiteFinder> donorEntry = allSites.getFirstEntry();
            Map.Entry<Site, AttBSiteFinder> vectorEntry = notAnnotated.getFirstEntry();
            if(donorEntry == null || vectorEntry == null || donorEntry.getKey() == vectorEntry.getKey()) {
                allSites.getFirstFinder().markUnpaired();
            }
            else {
                // Pair the document carrying both sites with a fragment of the other site
                donorEntry.getValue().pairWith(vectorEntry.getValue());
                notAnnotated.addFinder(donorEntry.getKey(), donorEntry.getValue());
            }
        }

        // finish is called last, after any paired finder has been added.
        notAnnotated.finish();
        return notAnnotated;
    }


    /**
     * Succeeds only when every fragment links into one chain: for example, two separate chains, or
     * a fragment left out, give null.
     */
    private static List<AttBSiteFinder> findUniqueChain(List<AttBSiteFinder> combined) {
        ComponentGrouping<AttBSiteFinder> grouping = new ComponentGrouping<AttBSiteFinder>(true);
        grouping.addComponents(combined);

        if(grouping.getUnmatched().isEmpty() && grouping.getChains().size() == 1) {
            return grouping.getChains().get(0);
        }
        return null;
    }
}
