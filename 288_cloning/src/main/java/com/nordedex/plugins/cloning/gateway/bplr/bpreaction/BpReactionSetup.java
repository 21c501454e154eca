/*
 * Collects BP fragments into pairings by their site pair key and separates complete pairings from
 * fragments left without a partner. Later it builds products per pairing or reports why fragments
 * could not be paired. The constructor does the grouping, and pairFragments can append pairings
 * and output documents afterwards. getReactions is a live view over groups, so it shows those
 * additions. throwPairingError reads the unpaired list as it stands at the call, so fragments
 * removed by pairFragments no longer count.
 */
package com.nordedex.plugins.cloning.gateway.bplr.bpreaction;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttSiteInfo;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.gateway.clonase.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.clonase.ProductAssembler;
import com.nordedex.plugins.cloning.gateway.clonase.ReactionResult;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the fragments of the BP reaction into pairings and keeps track of fragments that could not be paired.
 */
class BpReactionSetup {

    // Utility class for building error messages
    private static class MessageBuilder {
        /**
         * Generate a description of why two fragments cannot be paired
         *
         * @param first - first fragment
         * @param second - second fragment
         * @return a message describing why they cannot be paired
         */
        static String buildIncompatibilityMessage(BpFragment first, BpFragment second) {
            String firstName = first.getName(), secondName = second.getName();  // names of input fragments
            AttSiteInfo firstSite = first.siteFor(true), secondSite = second.siteFor(true);  // left sites

            // both fragments carry the same kind of site at the left
            if (firstSite.site == secondSite.site) {
                return firstName+" and "+secondName+" both contain "+firstSite.site+" sites";
            }
            // report problems at left and right
            ArrayList<String> errors = new ArrayList<String>(3);

            // The keys split each fragment's sites into a component and a direction per end, so
            // the two ends are compared independently and at most one error is recorded per end.
            ReactionPairing.SitePairKey firstKey = new ReactionPairing.SitePairKey(first);
            ReactionPairing.SitePairKey secondKey = new ReactionPairing.SitePairKey(second);

            // handle problems at left (5') site
            if (!firstKey.firstComponent.equals(secondKey.firstComponent)) {
                errors.add("incompatible sites at the 5' end ("+firstKey.firstComponent+" and "+secondKey.firstComponent+")");
            } else if (firstKey.firstDirection != secondKey.firstDirection) {
                errors.add("differently directed sites at the 5' end");
            }

            // do the same for the right (3') site
            if (!firstKey.secondComponent.equals(secondKey.secondComponent)) {
                errors.add("incompatible sites at the 3' end ("+firstKey.secondComponent+" and "+secondKey.secondComponent+")");
            } else if (firstKey.secondDirection != secondKey.secondDirection) {
                errors.add("differently directed sites at the 3' end");
            }

            // Agreement at both ends means the two fragments are not incompatible, so the call is
            // rejected with IllegalArgumentException rather than given a message.
            if (errors.isEmpty()) {
                throw new IllegalArgumentException("Asked to show incompatible site message for two components that seem to match");
            }
            // Example: differing 5' components x and y with matching 3' ends give "A and B have
            // incompatible sites at the 5' end (x and y)".
            return firstName+" and "+secondName+" have "+StringUtilities.humanJoin(errors);

        }
    }

    // ============================================================================================================
    // INSTANCE
    // ============================================================================================================
    
    final private ReactionResult factory;

    /**
     * Maps the Boolean component flag to its Gateway component; it is handed unchanged to each
     * ProductAssembler that runReaction builds.
     */
    Map<Boolean, GatewayComponent> componentsByFlag;

    /**
     * Complete pairings of fragments.
     */
    List<ReactionPairing> groups;

    // Fragments for which no matching partner was found
    List<BpFragment> unpaired;

    // Products of fragments paired through pairFragments
    List<NucleotideSequenceDocument> outputDocuments;

    // True when no unpaired fragment has an attB site at its left end.
    boolean noAttBFound;

    // ============================================================================================================
    // IMPLEMENTATION
    // ============================================================================================================

    public BpReactionSetup(Map<Boolean, GatewayComponent> components, Map<Site, List<GatewayComponent>> reactants,
               ComponentGroups grouper, ReactionResult factory)
                throws DocumentOperationException {
        groups = new ArrayList<ReactionPairing>();
        unpaired = new ArrayList<BpFragment>();

        outputDocuments = new ArrayList<NucleotideSequenceDocument>();

        this.factory = factory;

        // Fragments with the same site pair key are collected into one pairing, in insertion order.
        Map<ReactionPairing.SitePairKey, ReactionPairing> pairings = new LinkedHashMap<ReactionPairing.SitePairKey, ReactionPairing>();

        this.componentsByFlag = components;

        // Iterates the site kinds of reactants and asks grouper for the fragments matching each; a
        // null answer skips that site.
        for (Site site : reactants.keySet()) {
            List<BpFragment> fragments = grouper.getSiteMatches(site);
            if (fragments == null) continue;
            for (BpFragment fragment : fragments) {
                // Fragments with equal keys land in the same pairing, each added under the site it
                // was found for; LinkedHashMap keeps pairings in first-seen order.
                ReactionPairing.SitePairKey key = new ReactionPairing.SitePairKey(fragment);

                ReactionPairing found = pairings.get(key);
                if (found == null) {
                    pairings.put(key, found = new ReactionPairing(key));
                }
                found.addDocument(site, fragment);
            }
        }

        // Each incomplete pairing adds only its first fragment to unpaired, and it is counted when
        // that fragment's left site is attB.
        int incompatibleFragmentCount = 0;
        for (ReactionPairing g : pairings.values()) {
            if (g.isComplete()) {
                groups.add(g);
            } else {
                BpFragment complaint = g.firstEntry();
                if (complaint.siteFor(true).site == Site.AttB) {
                    ++incompatibleFragmentCount;
                }
                unpaired.add(complaint);
            }
        }
        // Example: two incomplete pairings whose first fragments start with attP and attB give a
        // count of 1, so noAttBFound is false.
        noAttBFound = incompatibleFragmentCount == 0;
    }


    /**
     * Builds the products of the i-th pairing; i must lie between 0 and groupCount()-1, and groups
     * includes pairings appended by pairFragments.
     */
    List<NucleotideSequenceDocument> runReaction(int i, boolean standalone) throws DocumentOperationException {
        return new ProductAssembler(componentsByFlag, groups.get(i).sitedDocuments(), true, factory).buildProducts(standalone);
    }

    /**
     * Returns a copy, so callers can change the list without touching the products recorded by
     * pairFragments.
     */
    public List<NucleotideSequenceDocument> getOutputDocuments() {
        return new ArrayList<NucleotideSequenceDocument>(outputDocuments);
    }
    /**
     * Returns one fragment per pairing, in groups order: the one each pairing holds under the
     * given site.
     */
    List<BpFragment> fragmentsFor(Site left) {
        List<BpFragment> holder = new ArrayList<BpFragment>();
        for (ReactionPairing pair : groups) {
            BpFragment component = pair.getDocument(left);
            holder.add(component);
        }
        return holder;
    }

    /**
     * Lists.transform gives a lazy view, so toLabeler runs on each element access and pairings
     * added to groups later also appear.
     */
    public List<PairingLabeler> getReactions() {
        
        return Lists.transform(groups, new Function<ReactionPairing, PairingLabeler>() {
            @Override
            public PairingLabeler apply(ReactionPairing reactionPairing) {
                return reactionPairing.toLabeler();
            }
        });

    }

    /**
     * Records a matched attP/attB pair. attP leaves unpaired, a new pairing keyed on attP's sites
     * takes both fragments, and the product is kept for getOutputDocuments. The pairing is
     * appended, so its index equals the group count before the call.
     */
    void pairFragments(BpFragment attP, BpFragment attB, NucleotideSequenceDocument product)  throws DocumentOperationException {
        unpaired.remove(attP);
        ReactionPairing.SitePairKey key = new ReactionPairing.SitePairKey(attP);
        ReactionPairing pairing = new ReactionPairing(key);
        pairing.addDocument(Site.AttP, attP);
        pairing.addDocument(Site.AttB, attB);
        groups.add(pairing);
        outputDocuments.add(product);
    }

    /**
     * Does nothing when every fragment found a partner; otherwise it always throws.
     */
    void throwPairingError() throws DocumentOperationException {
        if (unpaired.isEmpty()) {
            return;
        }
        // Exactly two leftovers get the detailed site comparison; if their keys agree at both
        // ends, the builder throws IllegalArgumentException instead.
        if (unpaired.size() == 2) {
            BpFragment first = unpaired.get(0), second = unpaired.get(1);
            String message = MessageBuilder.buildIncompatibilityMessage(first, second);
            throw new DocumentOperationException(message);
        }
        String message;
        // One, three or four leftovers are named; five or more are given as a count, e.g. "5
        // fragments".
        if (unpaired.size() <= 4) {
            List<String> names = new ArrayList<String>();
            for (BpFragment fragment : unpaired) {
                names.add(fragment.getName());
            }
            message = StringUtilities.humanJoin(names);
        } else {
            message = ""+unpaired.size()+" fragments";
        }
        // The hint speaks of a single donor vector only when exactly one fragment is unpaired.
        String no = unpaired.size() == 1 ? "Your donor vector does not have an insert" : "Some/all of your donor vectors do not have inserts";
        String modal = "<html><b>"+message+" cannot be paired for BP reaction</b><br><br>"+no+" with matching attB sites.</html>";
        throw new DocumentOperationException(modal);
    }

    int groupCount() {
        return groups.size();
    }
}
