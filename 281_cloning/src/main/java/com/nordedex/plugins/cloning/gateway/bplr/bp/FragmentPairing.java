package com.nordedex.plugins.cloning.gateway.bplr.bp;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.b;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.reaction.ReactionProducts;
import com.nordedex.plugins.cloning.gateway.reaction.ReactionResult;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
* This class organises the components.
* It divides fragments into those which have bp-directions that are compatible.
*/
class FragmentPairing {

    /**
     * Builds the user-facing text explaining why two unpaired fragments could not be grouped
     * together.
     */
    private static class SiteMessages {

        static String describeIncompatibility(ReactionFragments a, ReactionFragments b) {
            String aName = a.getName();
            String bName = b.getName();

            b a5prime = a.getSite(true);
            b b5prime = b.getSite(true);

            // When both 5' ends carry the same site type the fragments cannot react at all, so
            // that message replaces the detailed per-end comparison.
            if(a5prime.a == b5prime.a) {
                return aName + " and " + bName + " both contain " + a5prime.a + " sites";
            }

            List<String> problems = new ArrayList<String>();
            ReactionGroup.SiteKey aKey = new ReactionGroup.SiteKey(a);
            ReactionGroup.SiteKey bKey = new ReactionGroup.SiteKey(b);

            // Each end reports either a site mismatch or a direction mismatch, never both; the
            // direction is only compared once the sites agree.
            if(!aKey.fivePrimeSite.equals(bKey.fivePrimeSite)) {
                problems.add("incompatible sites at the 5' end (" + aKey.fivePrimeSite + " and " + bKey.fivePrimeSite + ")");
            } else if(aKey.fivePrimeDirection != bKey.fivePrimeDirection){
                problems.add("differently directed sites at the 5' end");
            }
            if(!aKey.threePrimeSite.equals(bKey.threePrimeSite)) {
                problems.add("incompatible sites at the 3' end (" + aKey.threePrimeSite + " and " + bKey.threePrimeSite + ")");
            } else if(aKey.threePrimeDirection != bKey.threePrimeDirection){
                problems.add("differently directed sites at the 3' end");
            }
            // Reaching here with no problems means the caller passed two fragments whose keys
            // match, which breaks this method's precondition.
            if(problems.isEmpty()) {
                throw new IllegalArgumentException("Asked to show incompatible site message for two components that seem to match");
            }

            return aName + " and " + bName + " have " + StringUtilities.humanJoin(problems);
        }
    }

    List<ReactionGroup> groups = new ArrayList<ReactionGroup>();
    List<ReactionFragments> unpairedFragments = new ArrayList<ReactionFragments>();
    List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
    boolean noAttBSites;
    private final ReactionResult context;

    /**
     * Returns one fragment per complete group, in group order, so the index into this list lines
     * up with the index into groups.
     */
    List<ReactionFragments> fragmentsAt(Site site) {
        List<ReactionFragments> result = new ArrayList<ReactionFragments>();
        for (ReactionGroup group : groups) {
            result.add(group.getFragment(site));
        }
        return result;
    }

    /**
     * The returned list is a live view over groups; later additions to groups show up in it.
     */
    public List<GroupSummary> getSummaries() {
        return Lists.transform(groups, new Function<ReactionGroup, GroupSummary>() {
            public GroupSummary apply(ReactionGroup from) {
                return from.getSummary();
            }
        });
    }

    /**
     * Does nothing when every fragment was paired. Exactly two leftovers get the detailed site
     * comparison; three or four are listed by name; five or more are only counted.
     */
    void throwPairingError() throws DocumentOperationException {
        if(unpairedFragments.isEmpty()) {
            return;
        }
        if(unpairedFragments.size() == 2) {
            throw new DocumentOperationException(SiteMessages.describeIncompatibility(unpairedFragments.get(0), unpairedFragments.get(1)));
        }
        String unpairedString;
        if(unpairedFragments.size() <= 4) {
            List<String> names = new ArrayList<String>();
            for (ReactionFragments unpairedFragment : unpairedFragments) {
                names.add(unpairedFragment.getName());
            }
            unpairedString = StringUtilities.humanJoin(names);
        } else {
            unpairedString = unpairedFragments.size() + " fragments";
        }
        throw new DocumentOperationException(
                "<html><b>" + unpairedString + " cannot be paired for BP reaction</b><br><br>" +
                (unpairedFragments.size() == 1 ?
                        "Your donor vector does not have an insert" :
                        "Some/all of your donor vectors do not have inserts"
                ) +  " with matching attB sites.</html>"
        );
    }

    int groupCount() {
        return this.groups.size();
    }

    Map<Boolean, GatewayComponent> componentMap;

    /**
     * Fragments are grouped by their SiteKey, so fragments with equal 5' and 3' sites and
     * directions land in the same group. The LinkedHashMap keeps groups in first-seen order, which
     * fixes the order of groups and of unpairedFragments.
     */
    public FragmentPairing(Map<Boolean, GatewayComponent> componentMap,
                            Map<Site, List<GatewayComponent>> componentsAtSites, FragmentIndex index, ReactionResult reactionResult) throws DocumentOperationException {
        this.context = reactionResult;
        Map<ReactionGroup.SiteKey, ReactionGroup> keyToGroups = new LinkedHashMap<ReactionGroup.SiteKey, ReactionGroup>();
        int unpairedAttBs = 0;
        this.componentMap = componentMap;

        for (Site site : componentsAtSites.keySet()) {
            List<ReactionFragments> fragmentsAtSite = index.getFragmentsAt(site);
            // Sites with no indexed fragments are skipped rather than treated as empty groups.
            if(fragmentsAtSite == null) {
                continue;
            }
            for (ReactionFragments fragment : fragmentsAtSite) {
                ReactionGroup.SiteKey key = new ReactionGroup.SiteKey(fragment);
                ReactionGroup reactionGroup = keyToGroups.get(key);
                if (reactionGroup == null) {
                    reactionGroup = new ReactionGroup(key);
                    keyToGroups.put(key, reactionGroup);
                }
                reactionGroup.addFragment(site, fragment);
            }
        }
        // Only complete groups become reactions; each incomplete group contributes just its first
        // fragment to the unpaired list.
        for (ReactionGroup group : keyToGroups.values()) {
            if(group.isComplete()) {
                groups.add(group);
            } else {
                ReactionFragments unpaired = group.getFirstFragment();
                if(unpaired.getSite(true).a == Site.AttB) {
                    unpairedAttBs += 1;
                }
                unpairedFragments.add(unpaired);
            }
        }
        // True when no leftover fragment has an attB site at its 5' end, including when nothing is
        // left unpaired.
        this.noAttBSites = unpairedAttBs == 0;
    }

    /**
     * Moves entry out of the unpaired list into a new group keyed on entry's own sites, pairing it
     * with donor as its attB partner. Nothing checks that donor's sites match that key.
     */
    void addManualPair(ReactionFragments entry, ReactionFragments donor, SequenceDocument resultDocument) throws DocumentOperationException {
        unpairedFragments.remove(entry);
        ReactionGroup.SiteKey key = new ReactionGroup.SiteKey(entry);
        ReactionGroup group = new ReactionGroup(key);
        group.addFragment(Site.AttP, entry);
        group.addFragment(Site.AttB, donor);
        groups.add(group);
        this.documents.add(resultDocument);
    }

    public List<SequenceDocument> getDocuments() {
        // Returns a copy, so callers cannot change the stored document list.
        return new ArrayList<SequenceDocument>(this.documents);
    }

    List<SequenceDocument> produceDocuments(int groupIndex, boolean success) throws DocumentOperationException {
        ReactionGroup group = groups.get(groupIndex);
        return new ReactionProducts(componentMap, group.getFragments(),true, context).buildProducts(success);
    }
}
