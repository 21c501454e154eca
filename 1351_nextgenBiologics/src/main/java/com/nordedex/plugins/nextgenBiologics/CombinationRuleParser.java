/*
 * Parses multi-line combination-rule text into sequence groups and standalone cluster references,
 * then adds per-instance copies for chains that have instance ids. Each line is either a rule of
 * the form name: item, item, ... or, when allowed, a bare cluster reference. The constructor
 * validates rule names and contents, records clustered items, and builds the SequenceGroup
 * objects. expandRules and expandClusters run last and fill the public rules and clusters lists,
 * which are complete only once the constructor returns.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CombinationRuleParser {
    /**
     * Filled only at the end of the constructor: the parsed entries come first, in line order,
     * followed by the instance-specific copies.
     */
    public final List<SequenceGroup> rules = new ArrayList<SequenceGroup>();
    public final List<ClusterReference> clusters = new ArrayList<ClusterReference>();

    private static List<String> splitLines(String value) {
        // Guava trims each piece before checking whether it is empty, so blank and whitespace-only
        // lines are dropped.
        return Splitter.on("\n").omitEmptyStrings().trimResults().splitToList(value);
    }

    /**
     * Returns the union of the trimmed lines of both texts, keeping first-seen order with v1
     * first. For example, lines a,b merged with b,c give a,b,c joined by newlines.
     */
    public static String mergeLines(String v1, String v2) {
        Set<String> splitLines = new LinkedHashSet<String>(splitLines(v1));
        splitLines.addAll(splitLines(v2));
        return StringUtilities.join("\n", splitLines);
    }


    /**
     * allowClusterOnly lets lines without a rule colon stand as cluster references. chains
     * supplies the instance ids used both to mask label colons and to expand the results.
     */
    public CombinationRuleParser(String text, boolean allowClusterOnly, List<ChainLabel> chains) throws DocumentOperationException {
        List<String> lines = splitLines(text);
        Map<String, List<ClusterReference>> allCombinations = new HashMap<String, List<ClusterReference>>();
        Set<ClusterReference> clusterRefs = new LinkedHashSet<ClusterReference>();
        Set<SequenceGroup> combinationRules = new LinkedHashSet<SequenceGroup>();
        for (String line : lines) {
            for (ChainLabel label : chains) { //mask the colons that follow chain labels
                // Each "id: " becomes "id?|", which has the same length. The index found next
                // therefore still points into the restored line, and a colon that belongs to a
                // chain label is not taken as the rule separator.
                line = line.replace(String.format("%s: ", label.instanceId), String.format("%s?|", label.instanceId));
            }
            int colonIndex = line.indexOf(":");  //position of the rule's colon, if any
            for (ChainLabel label : chains) {
                line = line.replace(String.format("%s?|", label.instanceId), String.format("%s: ", label.instanceId));
            }
            if (colonIndex < 0 || ChainLabel.isInstanceName(line.substring(0, colonIndex))) {  //If it does not have a colon or does have a colon that is part of a chain label name
                if(!allowClusterOnly) {   //throw an error unless allowing colon-less lines
                    throw new DocumentOperationException("Can't find ':' in combination rule: " + line);
                }
                // Such lines are kept whole as clustered references and never become rules.
                clusterRefs.add(new ClusterReference(line, true));
                continue;
            }
            String ruleName = line.substring(0, colonIndex).trim();  //Gets the name of the rule
            ClusterReference ruleRef = new ClusterReference(ruleName, false);
            if (NextgenBiologicsAnnotator.isGeneOrTemplateClusterName(ruleRef.name)) { //Throws an exception if the rule name is a gene name or template cluster name
                throw new DocumentOperationException("Combination rule name can't match an existing gene or template cluster name: " + line);
            }

            if (NextgenBiologicsAnnotator.isClusterName(ruleRef.name)) {
                throw new DocumentOperationException("Combination rule name can't match an existing cluster name: " + line);
            }

            List<String> clusterNames = Splitter.on(",").omitEmptyStrings().trimResults().splitToList(line.substring(colonIndex + 1)); //Splits the list of cluster names
            // A rule must combine at least two items after blank pieces are dropped, so "R: A," is
            // rejected with a single item.
            if (clusterNames.size() < 2) {
                throw new DocumentOperationException("There must be at least two clusters in combination rule: " + line);
            }
            List<ClusterReference> combinationItems = new ArrayList<ClusterReference>();  //Clusters in the rule
            for (String possiblyUnlabeledRef : clusterNames) {
                try {
                    // Items that carry their own clustering are also collected as standalone
                    // cluster references.
                    ClusterReference ref = new ClusterReference(possiblyUnlabeledRef, true);
                    combinationItems.add(ref);
                    if (ref.hasClustering()) {
                        clusterRefs.add(ref);
                    }
                } catch (DocumentOperationException e) {
                    throw new DocumentOperationException("For combination rule: " + ruleName + ": " + e.getMessage(), e);
                }
            }

            //Check for duplicate rule name and content
            if (allCombinations.containsKey(ruleRef.name)) {
                // A rule name may be repeated only with an identical, same-order item list. The
                // later put then replaces the stored list with an equal one.
                List<ClusterReference> oldDef = allCombinations.get(ruleRef.name);
                if (!oldDef.equals(combinationItems)) {
                    throw new DocumentOperationException("Combination rule name cannot be used more than once with different cluster contents: " + ruleRef.name);
                }
            }
            allCombinations.put(ruleRef.name, combinationItems);

            if (ruleRef.hasClustering()) {
                //Do a bunch of checks when there is clustering on a rule
                boolean hasNucleotideClusters = false;
                boolean hasNonNucleotideClusters = false;
                // Used only to word the error messages below.
                String clustering = ruleRef.clustering.isSimilarity() ? "similarity" : "identity";

                for (ClusterReference itemRef : combinationItems) { //check for nested clustering - not allowed
                    if (itemRef.hasClustering()) {
                        throw new DocumentOperationException("Entire combination " + clustering + " clustering can't be applied to a combination containing a similarity or identity cluster: " + ruleRef.name);
                    }
                    if (NextgenBiologicsAnnotator.isGeneName(itemRef.name)) { // check for gene names - not allowed to have clustering
                        throw new DocumentOperationException("Entire combination " + clustering + " clustering can't be applied to a combination containing a gene: " + ruleRef.name);
                    }
                    if (NextgenBiologicsAnnotator.isNucleotideCluster(itemRef.name)) { //is nucleotide
                        hasNucleotideClusters = true;
                    } else {
                        hasNonNucleotideClusters = true;
                    }
                }
                // Checked after the loop, because a mixture can only be known once every item has
                // been seen.
                if (hasNonNucleotideClusters && hasNucleotideClusters) {
                    throw new DocumentOperationException("Entire combination " + clustering + " clustering can't be applied to mixture of amino acid and nucleotides: " + ruleRef.name);
                }
                if (hasNucleotideClusters && ruleRef.clustering.isSimilarity()) {
                    throw new DocumentOperationException("Entire combination " + clustering + " clustering can't be applied to nucleotides: " + ruleRef.name);
                }
            }

            if (ruleRef.hasClustering()) {
                // A clustered rule also yields a group under the same name without clustering, so
                // the plain combination exists alongside the clustered one. The set drops equal
                // groups produced by a repeated rule.
                ClusterReference rr2 = new ClusterReference(ruleRef.name, false);
                combinationRules.add(new SequenceGroup(rr2, combinationItems));
            }
            combinationRules.add(new SequenceGroup(ruleRef, combinationItems));
        }

        // Rules are expanded before clusters, and both keep the original entries ahead of the
        // copies.
        this.rules.addAll(expandRules(combinationRules, chains));
        this.clusters.addAll(expandClusters(clusterRefs, chains));
    }

    /**
     * For every chain with an instance id, adds a copy of each cluster whose label has that chain
     * but no instance id. One unlabeled cluster of a chain with two instances thus gains two
     * copies. Clusters that already have an instance id are never copied.
     */
    private Collection<? extends ClusterReference> expandClusters(Set<ClusterReference> clusters, List<ChainLabel> chains) {
        Set<ClusterReference> instanceClusters = new LinkedHashSet<>(clusters);
        for (ChainLabel chain : chains) {
            if(chain.instanceId != null) {
                for (ClusterReference cluster : clusters) {
                    if (cluster.getLabel().instanceId == null && cluster.getLabel().chain == chain.chain) {
                        instanceClusters.add(new ClusterReference(cluster, chain.instanceId));
                    }
                }
            }
        }
        return instanceClusters;
    }

    /**
     * Works like expandClusters but on whole rules. It copies only rules for which getSingleChain
     * returns a chain with no instance id; a null result skips the rule.
     */
    private Collection<? extends SequenceGroup> expandRules(Set<SequenceGroup> rules, List<ChainLabel> chains) {
        Set<SequenceGroup> instanceRules = new LinkedHashSet<>(rules);
        for(ChainLabel chain : chains) {
            if(chain.instanceId != null) {
                for(SequenceGroup rule : rules) {
                    ChainLabel rc = rule.getSingleChain();
                    if(rc != null && rc.instanceId == null && rc.chain == chain.chain) {
                        instanceRules.add(new SequenceGroup(rule, chain.instanceId));
                    }
                }
            }
        }
        return instanceRules;
    }
}
