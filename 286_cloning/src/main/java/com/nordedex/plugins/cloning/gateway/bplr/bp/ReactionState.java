/*
 * Holds the state of one BP reaction. The constructor groups the classified fragments by their end
 * sites; groups with a partner become reaction groups, and the rest go to the unpaired list, with
 * a flag recording whether any of them carries an attB site. BpReaction then reads the unpaired
 * list, either to raise a pairing error or to add pairs for PCR products through
 * addPairedDocument, which also records the source documents. Each group is finally reacted
 * through SiteFragment with the shared output.
 */
package com.nordedex.plugins.cloning.gateway.bplr.bp;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.gateway.ligation.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.ligation.ReactionOutput;
import com.nordedex.plugins.cloning.gateway.ligation.SiteFragment;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of progress of a gateway BP reaction
 */
class ReactionState {
    /**
     * Maps a boolean end flag to a component; passed unchanged to SiteFragment by reactGroup.
     */
    Map<Boolean, GatewayComponent> endComponents;
    /**
     * Only paired groups are kept here, in the order built by the constructor followed by any
     * groups added by addPairedDocument.
     */
    List<ReactionGroup> groups = new ArrayList<ReactionGroup>();
    /**
     * Fragments whose end sites matched no partner; addPairedDocument removes donors once they are
     * paired.
     */
    List<AttBSiteFinder> unpaired = new ArrayList<AttBSiteFinder>();
    /**
     * Input documents that were given attB sites and paired, so they are not returned as unreacted
     * inputs.
     */
    List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
    /**
     * True when no unpaired fragment has an attB site; BpReaction then treats the unpaired
     * fragments as donors awaiting PCR products.
     */
    boolean noAttBFragments;
    private final ReactionOutput output;

    List<AttBSiteFinder> getFragmentsAt(Site site) {
        List<AttBSiteFinder> result = new ArrayList<AttBSiteFinder>();
        for (ReactionGroup group : groups) {
            // Adds one entry per group, in group order, so the result lines up with the groups
            // list.
            result.add(group.getFragment(site));
        }
        return result;
    }

    public List<ReactionFragment> getResults() {
        // Returns a transformed view rather than a copy, so later changes to groups show through.
        return Lists.transform(groups, new Function<ReactionGroup, ReactionFragment>() {
            @Override
            public ReactionFragment apply(ReactionGroup group) {
                return group.toReactionFragment();
            }
        });
    }

    /**
     * Returns quietly when everything paired. Exactly two leftovers get a specific explanation of
     * why they don't match. One, three or four are listed by name, and five or more are only
     * counted, as in "5 fragments cannot be paired".
     */
    void throwPairingError() throws DocumentOperationException {
        if(unpaired.isEmpty()) {
            return;
        }
        else if(unpaired.size() == 2) {
            throw new DocumentOperationException(IncompatibilityMessage.describeIncompatibility(unpaired.get(0), unpaired.get(1)));
        }
        String names;
        if(unpaired.size() <= 4) {
            List<String> list = new ArrayList<String>();
            for (AttBSiteFinder attBSiteFinder : unpaired) {
                list.add(attBSiteFinder.getName());
            }
            names = StringUtilities.humanJoin(list);
        }
        else {
            names = (unpaired.size() + " fragments");
        }
        throw new DocumentOperationException(
                "<html><b>" + names + " cannot be paired for BP reaction</b><br><br>" +
                (unpaired.size() == 1 ?  "Your donor vector does not have an insert" : "Some/all of your donor vectors do not have inserts") + " with matching attB sites.</html>"
        );
    }

    private static class IncompatibilityMessage {
        static String describeIncompatibility(AttBSiteFinder site1, AttBSiteFinder site2) {

            String name1 = site1.getName();
            String name2 = site2.getName();
            com.nordedex.geneious.common.restrictionAnalysis.gateway.b annotations1 = site1.getSite(true);
            com.nordedex.geneious.common.restrictionAnalysis.gateway.b annotations2 = site2.getSite(true);
            // The site kinds are compared by identity. When both fragments carry the same kind,
            // they can't pair, and no end comparison is needed.
            if(annotations1.a == annotations2.a) {
                return name1  + " and " + name2 + " both contain " + annotations1.a + " sites";
            }
            List<String> facts = new ArrayList<String>();

            ReactionGroup.SiteEnds ends1 = new ReactionGroup.SiteEnds(site1);
            ReactionGroup.SiteEnds ends2 = new ReactionGroup.SiteEnds(site2);
            // At each end, a site mismatch is reported first; direction is compared only when the
            // sites agree.
            if(!ends1.fivePrimeSite.equals(ends2.fivePrimeSite)) {
                facts.add("incompatible sites at the 5' end (" + ends1.fivePrimeSite + " and " + ends2.fivePrimeSite + ")");
            }
            else if(ends1.fivePrimeDirection != ends2.fivePrimeDirection) {
                facts.add("differently directed sites at the 5' end");
            }

            if(!ends1.threePrimeSite.equals(ends2.threePrimeSite)) {
                facts.add("incompatible sites at the 3' end (" + ends1.threePrimeSite + " and " + ends2.threePrimeSite + ")");
            }
            else if(ends1.threePrimeDirection != ends2.threePrimeDirection) {
                facts.add("differently directed sites at the 3' end");
            }
            // Reaching here with no differences means the two fragments match, so asking for this
            // message is a caller error.
            if(facts.isEmpty()) {
                throw new IllegalArgumentException("Asked to show incompatible site message for two components that seem to match");
            }
            return  name1  + " and " + name2 + " have " + StringUtilities.humanJoin(facts);
        }
    }

    int groupCount() {
        return groups.size();
    }


    public ReactionState(Map<Boolean, GatewayComponent> endComponents, Map<Site, List<GatewayComponent>> componentsBySite, SiteSummary summary, ReactionOutput output) throws DocumentOperationException {
        this.output = output;
        // A LinkedHashMap keeps groups in the order their first fragment was seen, so group order
        // follows the site keys and the finder order.
        Map<ReactionGroup.SiteEnds, ReactionGroup> groupsByEnds = new LinkedHashMap<ReactionGroup.SiteEnds, ReactionGroup>();

        this.endComponents = endComponents;
        for (Site site : componentsBySite.keySet()) {
            List<AttBSiteFinder> finders =  summary.getFinders(site);
            if(finders == null) {
                continue;
            }
            for (AttBSiteFinder fragment : finders) {
                // Fragments with equal end sites share a group, so a donor and an insert with
                // matching ends end up together.
                ReactionGroup.SiteEnds ends = new ReactionGroup.SiteEnds(fragment);
                ReactionGroup group = groupsByEnds.get(ends);
                if(group == null) {
                    group = new ReactionGroup(ends);
                    groupsByEnds.put(ends, group);
                }
                group.addFragment(site, fragment);
            }
        }

        int numberOfFragmentsWithAttBSites = 0;
        for (ReactionGroup group : groupsByEnds.values()) {
            if(group.isPaired()) {
                groups.add(group);
            }
            else {
                // A group that didn't pair holds one fragment; attB ones are counted to set
                // noAttBFragments.
                AttBSiteFinder unpairedEntry = group.getOnlyFragment();
                if(unpairedEntry.getSite(true).a == Site.AttB) {
                    numberOfFragmentsWithAttBSites++;
                }
                unpaired.add(unpairedEntry);
            }
        }
        noAttBFragments = numberOfFragmentsWithAttBSites == 0;
    }

    void addPairedDocument(AttBSiteFinder attPSiteFinder, AttBSiteFinder attbSiteFinder, SequenceDocument document) throws DocumentOperationException {
        // The donor is removed from the unpaired list because it is now paired. The new group is
        // keyed by the donor's ends and appended after the existing groups.
        unpaired.remove(attPSiteFinder);

        ReactionGroup.SiteEnds ends = new ReactionGroup.SiteEnds(attPSiteFinder);
        ReactionGroup group = new ReactionGroup(ends);
        group.addFragment(Site.AttP, attPSiteFinder);
        group.addFragment(Site.AttB, attbSiteFinder);
        groups.add(group);
        // The original input is recorded, not the copy with added sites, so addUnpairedDocuments
        // can match it by identity.
        documents.add(document);
    }

    public List<SequenceDocument> getDocuments() {
        // Returns a copy, so callers can't change the recorded documents.
        return new ArrayList<SequenceDocument>(documents);
    }

    List<SequenceDocument> reactGroup(int index, boolean circularAllowed) throws DocumentOperationException {
        // Each call builds a new SiteFragment from the group's fragments; results go into the
        // shared output.
        return new SiteFragment(endComponents, groups.get(index).getFragments(), true, output).react(circularAllowed);
    }
}
