package com.nordedex.plugins.cloning.gateway.bplr.bp;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.a;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayReaction;
import com.nordedex.plugins.cloning.gateway.bplr.ReactionProductFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"SuspiciousMethodCalls"})
class BpReactionPlanner {
    Map<Boolean, GatewayComponent> componentsByDonor;

    // Builds the error text shown when two fragments could not be grouped, so it assumes both
    // really fail to match.
    private static class IncompatibilityMessages {
        static String describeIncompatibility(FragmentCalculator one, FragmentCalculator two) {
            String oneName = one.getName();
            String twoName = two.getName();
            a oneType = ((GatewayReaction) one).getSite(true);
            a twoType = ((GatewayReaction) two).getSite(true);
            List<String> reasons = new ArrayList<String>();
            // When both fragments carry the same site kind, that alone explains the failure and
            // the per-end checks are skipped.
            if(oneType.a == twoType.a) {
                return oneName + " and " + twoName + " both contain " + oneType.a + " sites";
            } else {
                FragmentPair.SiteInfo oneInfo = new FragmentPair.SiteInfo(one);
                FragmentPair.SiteInfo twoInfo = new FragmentPair.SiteInfo(two);

                // Direction is compared only when the site names at an end agree; a name mismatch
                // already says enough about that end.
                if(!oneInfo.fivePrimeSite.equals(twoInfo.fivePrimeSite)) {
                    reasons.add("incompatible sites at the 5' end (" + oneInfo.fivePrimeSite + " and " + twoInfo.fivePrimeSite + ")");
                }
                else if(oneInfo.fivePrimeForward != twoInfo.fivePrimeForward) {
                    reasons.add("differently directed sites at the 5' end");
                }
                if(!oneInfo.threePrimeSite.equals(twoInfo.threePrimeSite)) {
                    reasons.add("incompatible sites at the 3' end (" + oneInfo.threePrimeSite + " and " + twoInfo.threePrimeSite + ")");
                }
                else if(oneInfo.threePrimeForward != twoInfo.threePrimeForward) {
                    reasons.add("differently directed sites at the 3' end");
                }
                // An empty reason list means the two keys agree at both ends, which contradicts
                // the caller's claim that they failed to pair.
                if(reasons.isEmpty()) {
                    throw new IllegalArgumentException("Asked to show incompatible site message for two components that seem to match");
                }
                return oneName + " and " + twoName + " have " + StringUtilities.humanJoin(reasons);
            }
        }
    }

    List<FragmentPair> pairedGroups = new ArrayList<FragmentPair>();
    List<FragmentCalculator> unpaired = new ArrayList<FragmentCalculator>();
    boolean lacksAttB;

    // Returns one fragment per paired group, in pairedGroups order, so index i here lines up with
    // createProducts(i).
    List<FragmentCalculator> getSiteDocuments(Site attS) {
        List<FragmentCalculator> result = new ArrayList<FragmentCalculator>();
        for(FragmentPair group : pairedGroups) {
            result.add(group.fragmentFor(attS));
        }
        return result;
    }

    // Returns quietly when everything paired. Exactly two leftovers get a specific comparison of
    // their sites; one, or three or more, get a generic message.
    void throwUnpairable() throws DocumentOperationException {
        if (unpaired.isEmpty()) {
            return;
        }
        if (unpaired.size() == 2) {
            throw new DocumentOperationException(IncompatibilityMessages.describeIncompatibility(unpaired.get(0), unpaired.get(1)));
        }

        String fragmentString;
        // Up to four names are listed; beyond that only the count is given to keep the message
        // short.
        if (unpaired.size() <= 4) {
            List<String> names = new ArrayList<String>();
            for (FragmentCalculator calculator : unpaired) {
                names.add(calculator.getName());
            }
            fragmentString = StringUtilities.humanJoin(names);
        } else {
            fragmentString = unpaired.size() + " fragments";
        }
        throw new DocumentOperationException("<html><b>" + fragmentString + " cannot be paired for BP reaction</b><br><br>"
                + (unpaired.size() == 1? "You donor vector does not have an insert" : "Some/all of your donor vectors do not have inserts") + " with matching attB sites.</html>");
    }

    int getPairCount() {
        return pairedGroups.size();
    }

    // Groups fragments by their SiteInfo, so fragments whose end sites and directions match share
    // one FragmentPair regardless of which site they were found at.
    public BpReactionPlanner(Map<Boolean, GatewayComponent> componentsByDonor, Map<Site, List<GatewayComponent>> allSites, FragmentsBySite fragments) throws DocumentOperationException {
        Map<Object, FragmentPair> actualPairs = new HashMap<Object, FragmentPair>();
        this.componentsByDonor = componentsByDonor;
        for(Site site : allSites.keySet()) {
            List<FragmentCalculator> calculators = fragments.fragmentsAt(site);
            // A site with no fragments contributes nothing to the grouping.
            if(calculators == null) {
                continue;
            }
            for(FragmentCalculator calculator : calculators) {
                FragmentPair.SiteInfo key = new FragmentPair.SiteInfo(calculator);
                FragmentPair value = actualPairs.get(key);
                if(value == null) {
                    value = new FragmentPair(key);
                    actualPairs.put(key, value);
                }
                value.addFragment(site, calculator);
            }
        }
        int attBcount = 0;
        // Groups that do not satisfy requireAnnotatedSites become unpaired, and lacksAttB records
        // whether any of those unpaired fragments carried an attB site.
        for (FragmentPair gatewayReaction : actualPairs.values()) {
            if (gatewayReaction.requireAnnotatedSites()) {
                pairedGroups.add(gatewayReaction);
            } else {
                FragmentCalculator calculator = gatewayReaction.getSiteInfos();
                if(((GatewayReaction) calculator).getSite(true).a == Site.AttB) {
                    attBcount++;
                }
                unpaired.add(calculator);
            }
        }
        this.lacksAttB = attBcount == 0;
    }

    // Forces a pairing that the key match did not find; only attP is removed from unpaired, and
    // the new group is keyed on attP's site info.
    void pairAttPWithAttB(FragmentCalculator attP, FragmentCalculator attB) throws DocumentOperationException {
        unpaired.remove(attP);
        FragmentPair.SiteInfo key = new FragmentPair.SiteInfo(attP);
        FragmentPair toAdd = new FragmentPair(key);
        toAdd.addFragment(Site.AttP, attP);
        toAdd.addFragment(Site.AttB, attB);
        pairedGroups.add(toAdd);
    }

    // i must be below getPairCount().
    List<AnnotatedPluginDocument> createProducts(int i, boolean allowPartial) throws DocumentOperationException {
        return new ReactionProductFactory(componentsByDonor, pairedGroups.get(i).getFragments(), true).create(allowPartial);
    }

}
