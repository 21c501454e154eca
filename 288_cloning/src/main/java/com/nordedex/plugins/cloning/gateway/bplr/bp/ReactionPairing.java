/*
 * Groups BP reaction candidates by their site key. Each key seen with both sites becomes a
 * component that can react, and each key seen with only one site is kept as an unpaired fragment.
 * The constructor does all of the grouping from a ReactionGroups lookup, and pairFragments can
 * later add components by hand, together with the document they produced. Callers then read
 * componentCount, react each component by its index, or call throwPairingError to turn leftover
 * fragments into a message for the user.
 */
package com.nordedex.plugins.cloning.gateway.bplr.bp;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteEnd;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.gateway.reaction.AttSequence;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.reaction.ReactionProducts;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds details on the set of components that
 * have sufficient read sites to proceed to react.
 * The purpose is to sort out possible recombinations.
 */
class ReactionPairing {
    /**
     * Passed unchanged to ReactionProducts in react to decide the type of each product.
     */
    Map<Boolean, GatewayComponent> componentTypes;
    /**
     * Groups holding both sites, in the order their keys were first met; indexes given to react
     * and the order of fragmentsFor follow this list.
     */
    List<ReactionSites> components = new ArrayList<ReactionSites>();
    /**
     * One candidate for each key that lacked a partner; pairFragments takes a fragment out of it
     * again.
     */
    List<ReactionCandidate> unpairedFragments = new ArrayList<ReactionCandidate>();
    /**
     * Documents supplied through pairFragments, kept in call order.
     */
    List<NucleotideSequenceDocument> documents = new ArrayList<NucleotideSequenceDocument>();


    /**
     * True when no unpaired fragment has attB as its 5' site. It is set once by the constructor
     * and is not updated by pairFragments.
     */
    boolean noAttBSites;


    /**
     * Returns one entry per component, in list order, holding whatever getSite yields for that
     * site.
     */
    List<ReactionCandidate> fragmentsFor(Site site) {
        List<ReactionCandidate> out = new ArrayList<ReactionCandidate>();
        for (ReactionSites component : components) {
            out.add(component.getSite(site));
        }
        return out;
    }

    /**
     * Lists.transform gives a lazy view, so createKey runs each time an element is read, and
     * components added later show up in it.
     */
    public List<ProductDescriptor> describeComponents() {
        return Lists.transform(components, new Function<ReactionSites, ProductDescriptor>() {

            public ProductDescriptor apply(ReactionSites components) {
                return components.createKey();
            }
        });
    }


    /**
     * Builds the text explaining why exactly two leftover fragments could not pair.
     */
    private static class IncompatibilityMessages {

        

        static String incompatibilityMessage(ReactionCandidate f1, ReactionCandidate f2) {

            String f1Name = f1.getName();
            String f2Name = f2.getName();
            SiteEnd f1d = ((AttSequence)f1).getSiteInfo(true);
            SiteEnd f2d = ((AttSequence)f2).getSiteInfo(true);

            // When both fragments have the same 5' site, for example two attB fragments, only that
            // is reported and the ends are not compared further.
            if (f1d.site == f2d.site) {
                return f1Name + " and " + f2Name + " both contain " + f1d.site + " sites";
            }
            // Each end is compared first by site type and, only when the types match, by
            // direction, so each end adds at most one issue. For example, 5' ends that match and
            // 3' types that differ give the single 3' type issue.
            List<String> issues = new ArrayList<String>();
            ReactionSites.SiteKey k1 = new ReactionSites.SiteKey(f1);
            ReactionSites.SiteKey k2 = new ReactionSites.SiteKey(f2);
            if (!k1.firstSiteType.equals(k2.firstSiteType)) {
                issues.add("incompatible sites at the 5' end (" + k1.firstSiteType + " and " + k2.firstSiteType + ")");
            } else {
                if (k1.firstDirection != k2.firstDirection) {
                    issues.add("differently directed sites at the 5' end");
                }
            }
            if (!k1.secondSiteType.equals(k2.secondSiteType)) {
                issues.add("incompatible sites at the 3' end (" + k1.secondSiteType + " and " + k2.secondSiteType + ")");
            } else {
                if (k1.secondDirection != k2.secondDirection) {
                    issues.add("differently directed sites at the 3' end");
                }
            }
            // Two keys with no differing end should have been paired, so reaching this point
            // counts as a programming error rather than a user error.
            if (issues.isEmpty()) {
                throw new IllegalArgumentException("Asked to show incompatible site message for two components that seem to match");
            }
            return f1Name + " and " + f2Name + " have " + StringUtilities.humanJoin(issues);
        }
    }


    /**
     * Throws an error describing the fragments that could not be paired, if there are any.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */

    void throwPairingError() throws DocumentOperationException {
        if (unpairedFragments.isEmpty()) {
            return;
        }
        // Exactly two leftovers get the detailed comparison in place of the generic message.
        if (unpairedFragments.size() == 2) {
            throw new DocumentOperationException(IncompatibilityMessages.incompatibilityMessage(unpairedFragments.get(0), unpairedFragments.get(1)));
        }
        
        String names;
        // Up to four fragments are named one by one; five or more are only counted, so seven gives
        // "7 fragments".
        if (unpairedFragments.size() <= 4) {
            List<String> fragmentNames = new ArrayList<String>();
            for (ReactionCandidate unpairedFragment : unpairedFragments) {
                fragmentNames.add(unpairedFragment.getName());
            }
            names = StringUtilities.humanJoin(fragmentNames);
        }
        else {
            names = "" + unpairedFragments.size() + " fragments";
        }
        // The message is HTML, and its second sentence is singular only when exactly one fragment
        // is left.
        throw new DocumentOperationException("<html><b>" + names + " cannot be paired for BP reaction</b><br><br>" +
                (unpairedFragments.size() == 1 ? "Your donor vector does not have an insert" : "Some/all of your donor vectors do not have inserts") + " with matching attB sites.</html>");
    }

    int componentCount() {
        return components.size();
    }


    /**
     * Groups the candidates of each site by their site key; keys with both sites become
     * components, the rest are kept as unpaired fragments.
     */
    public ReactionPairing(Map<Boolean, GatewayComponent> componentTypes, Map<Site, List<GatewayComponent>> sitesByFragment, ReactionGroups groups) throws DocumentOperationException {
        // LinkedHashMap keeps keys in first-seen order, so components and unpaired fragments
        // follow the input order.
        Map<ReactionSites.SiteKey, ReactionSites> sitesByKey = new LinkedHashMap<ReactionSites.SiteKey, ReactionSites>();
        this.componentTypes = componentTypes;
        // Only the keys of sitesByFragment are read here, not its values.
        for (Site site : sitesByFragment.keySet()) {

            List<ReactionCandidate> candidates = groups.getCandidates(site);
            // A site for which groups has no candidates is skipped.
            if (candidates == null) {
                continue;
            }
            for (ReactionCandidate candidate : candidates) {


                // Candidates from different sites whose keys are equal share one ReactionSites,
                // and that is how matching partners meet.
                ReactionSites.SiteKey key = new ReactionSites.SiteKey(candidate);
                ReactionSites bpSites = sitesByKey.get(key);
                if (bpSites == null) {
                    bpSites = new ReactionSites(key);
                    sitesByKey.put(key, bpSites);
                }
                bpSites.addSite(site, candidate);
            }
        }
        // c counts the unpaired fragments whose 5' site is attB.
        int c = 0;
        for (ReactionSites bpSites : sitesByKey.values()) {
            if (bpSites.hasBothSites()) {
                components.add(bpSites);
            }
            else {
                // Only the first site of an incomplete group is kept as its unpaired fragment.
                ReactionCandidate site = bpSites.getFirstSite();
                if (((AttSequence) site).getSiteInfo(true).site == Site.AttB) {
                    c++;
                }
                unpairedFragments.add(site);
            }
        }
        noAttBSites = c == 0;
    }

    /**
     * Moves fragment from the unpaired list into a new component that reuses fragment's key,
     * storing fragment under attP and vector under attB, and records result. remove matches with
     * equals, so a fragment that is not in the list leaves the list unchanged.
     */
    void pairFragments(ReactionCandidate fragment, ReactionCandidate vector, NucleotideSequenceDocument result) throws DocumentOperationException {
        unpairedFragments.remove(fragment);
        ReactionSites.SiteKey key = new ReactionSites.SiteKey(fragment);
        ReactionSites sites = new ReactionSites(key);
        sites.addSite(Site.AttP, fragment);
        sites.addSite(Site.AttB, vector);        
        components.add(sites);
        documents.add(result);
    }

    /**
     * Returns a new list, so callers cannot change the internal one.
     */
    public List<NucleotideSequenceDocument> getDocuments() {
        return new ArrayList<NucleotideSequenceDocument>(documents);
    }


    /**
     * An index outside 0 to componentCount() - 1 throws IndexOutOfBoundsException from
     * components.get.
     */
    List<NucleotideSequenceDocument> react(int index, boolean standalone) throws DocumentOperationException {
        return new ReactionProducts(componentTypes, components.get(index).getAllSites(), true).createProducts(standalone);
    }

}
