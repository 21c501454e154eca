/*
 * Parses multi-line combination rule text into two lists: combinationRules, each a ClusterRegion
 * naming clusters to combine, and clusters, the similarity or identity cluster specs that must be
 * built for them. A line of the form "name: a, b, ..." defines a combination. A line without a
 * rule colon is, when isClusterCombinations is true, taken as one cluster to create. After every
 * line is parsed, entries that carry no chain name are copied once for each named chain entry of
 * the same region. mergeLines combines two rule texts line by line.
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

public class CombinationRules {
    /**
     * Holds the parsed rules in first-seen order, followed by the per-chain copies added by
     * expandRules.
     */
    public final List<ClusterRegion> combinationRules = new ArrayList<>();
    /**
     * Holds the inexact cluster specs that must be created, followed by their per-chain copies.
     */
    public final List<InexactClusterSpec> clusters = new ArrayList<>();

    /**
     * Lines are trimmed and blank ones dropped, so indentation and empty lines in the rule text
     * have no effect.
     */
    private static List<String> splitLines(String combinationRules) {
        return Splitter.on("\n").omitEmptyStrings().trimResults().splitToList(combinationRules);
    }

    /**
     * Keeps the lines of a, then any new lines of b, with each line once at its first position,
     * e.g. "X\nY" and "Y\nZ" give "X\nY\nZ".
     */
    public static String mergeLines(String a, String b) {
        Set<String> acc = new LinkedHashSet<>(splitLines(a));
        acc.addAll(splitLines(b));
        return StringUtilities.join("\n", acc);
    }

    public CombinationRules(String combinationRulesS, boolean isClusterCombinations, List<ChainEntry> nameContext) throws DocumentOperationException {
        List<String> rulesStrings = splitLines(combinationRulesS);
        // Keyed by bare cluster name and used only to detect a rule name that is redefined with
        // other members.
        Map<String, List<InexactClusterSpec>> parsedCombinations = new HashMap<>();
        // Insertion-ordered sets keep first-seen order and ignore repeated specs or regions.
        Set<InexactClusterSpec> clustersToCreate = new LinkedHashSet<>();
        Set<ClusterRegion> parsedCombinedRegions = new LinkedHashSet<>();
        for (String b : rulesStrings) {
            // Chain name prefixes ("name: ") are masked so that only the rule's own colon is found
            for (ChainEntry chainEntry : nameContext) {
                b = b.replace(String.format("%s: ", chainEntry.name), String.format("%s?|", chainEntry.name));
            }
            int colonIndex = b.indexOf(":");
            // "name: " and "name?|" have the same length, so colonIndex, found in the masked line,
            // still points at the same character once the mask is undone.
            for (ChainEntry chainEntry : nameContext) {
                b = b.replace(String.format("%s?|", chainEntry.name), String.format("%s: ", chainEntry.name));
            }
            final String name;
            // The text before the colon is also checked against chain names, so a line whose only
            // colon follows a chain label is handled as a single cluster.
            if (colonIndex >= 0 && !ChainEntry.isChainName(b.substring(0, colonIndex))) {
                name = b.substring(0, colonIndex).trim();
                // The rule name may itself be inexact (checked below), but its bare clusterName
                // must not clash with an existing gene, template or cluster name.
                InexactClusterSpec nameKey = new InexactClusterSpec(name, false);
                if (NextgenBiologicsAnnotator.isGeneOrTemplateClusterName(nameKey.clusterName)) {
                    throw new DocumentOperationException("Combination rule name can't match an existing gene or template cluster name: " + b);
                }
                if (NextgenBiologicsAnnotator.isClusterName(nameKey.clusterName)) {
                    throw new DocumentOperationException("Combination rule name can't match an existing cluster name: " + b);
                }
                // Members are split on commas with empty items dropped, so "R: A," has one member
                // and is rejected.
                List<String> coms = Splitter.on(",").omitEmptyStrings().trimResults().splitToList(b.substring(colonIndex + 1));
                if (coms.size() < 2) {
                    throw new DocumentOperationException("There must be at least two clusters in combination rule: " + b);
                }
                final List<InexactClusterSpec> comparsed = new ArrayList<>();
                for (String s : coms) {
                    try {
                        // Each member is parsed, and inexact members are also queued so their
                        // clusters get created; parse errors are rethrown prefixed with the rule
                        // name.
                        InexactClusterSpec ncs = new InexactClusterSpec(s, true);
                        comparsed.add(ncs);
                        if (ncs.isInexact()) {
                            clustersToCreate.add(ncs);
                        }
                    } catch (DocumentOperationException e) {
                        throw new DocumentOperationException("For combination rule: " + name + ": " + e.getMessage(), e);
                    }
                }
                // A name may appear on several lines only with an equal member list, in which case
                // the map entry is simply overwritten with the same value.
                if (parsedCombinations.containsKey(nameKey.clusterName) && !parsedCombinations.get(nameKey.clusterName).equals(comparsed)) {
                    throw new DocumentOperationException("Combination rule name cannot be used more than once with different cluster contents: " + nameKey.clusterName);
                }
                parsedCombinations.put(nameKey.clusterName, comparsed);
                // Clustering a whole combination requires exact, non-gene members that are all
                // amino acid or all nucleotide, and nucleotide members are allowed only with
                // identity clustering.
                if (nameKey.isInexact()) {
                    boolean hasAmino = false;
                    boolean hasNucleotide = false;
                    String type = nameKey.clusteringMethod.isSimilarity() ? "similarity" : "identity";
                    for (InexactClusterSpec s : comparsed) {
                        if (s.isInexact()) {
                            throw new DocumentOperationException("Entire combination " + type + " clustering can't be applied to a combination containing a similarity or identity cluster: " + nameKey.clusterName);
                        } else if (NextgenBiologicsAnnotator.isGeneName(s.clusterName)) {
                            throw new DocumentOperationException("Entire combination " + type + " clustering can't be applied to a combination containing a gene: " + nameKey.clusterName);
                        } else if (NextgenBiologicsAnnotator.isNucleotideClusterName(s.clusterName)) {
                            hasNucleotide = true;
                        } else {
                            hasAmino = true;
                        }
                    }
                    if (hasAmino && hasNucleotide) {
                        throw new DocumentOperationException("Entire combination " + type + " clustering can't be applied to mixture of amino acid and nucleotides: " + nameKey.clusterName);
                    }
                    if (hasNucleotide && nameKey.clusteringMethod.isSimilarity()) {
                        throw new DocumentOperationException("Entire combination " + type + " clustering can't be applied to nucleotides: " + nameKey.clusterName);
                    }
                }
                // An inexact rule also registers an exact rule under the same bare name, added
                // before the inexact one.
                if (nameKey.isInexact()) {
                    InexactClusterSpec withoutInexact = new InexactClusterSpec(nameKey.clusterName, false);
                    parsedCombinedRegions.add(new ClusterRegion(withoutInexact, comparsed));
                }
                parsedCombinedRegions.add(new ClusterRegion(nameKey, comparsed));
            } else {
                // When parsing combination rules rather than cluster lists, a line without a rule
                // colon is an error.
                if (!isClusterCombinations) {
                    throw new DocumentOperationException("Can't find ':' in combination rule: " + b);
                }
                // The whole line is read as a cluster spec, so it must parse as one or the
                // constructor throws.
                name = b;
                clustersToCreate.add(new InexactClusterSpec(name, true));
            }
        }
        // Expansion runs once after all lines, so each chain entry is applied to every parsed rule
        // and cluster.
        combinationRules.addAll(expandRules(parsedCombinedRegions, nameContext));
        clusters.addAll(expandClusters(clustersToCreate, nameContext));
    }

    /**
     * For each chain entry that has a name, adds a copy of every spec whose key has no chain name
     * and whose region matches that entry; the originals come first, e.g. one unnamed spec and two
     * named entries of its region give three specs.
     */
    private Collection<? extends InexactClusterSpec> expandClusters(Set<InexactClusterSpec> clustersToCreate, List<ChainEntry> nameContext) {
        Set<InexactClusterSpec> acc = new LinkedHashSet<>(clustersToCreate);
        for (ChainEntry e : nameContext) {
            if (e.name == null) {
                continue;
            }
            for (InexactClusterSpec s : clustersToCreate) {
                if (s.getClusterKey().name != null || s.getClusterKey().region != e.region) {
                    continue;
                }
                acc.add(new InexactClusterSpec(s, e.name));
            }
        }
        return acc;
    }

    /**
     * Works like expandClusters on rules, except that a rule whose entry is null is never copied.
     */
    private Collection<? extends ClusterRegion> expandRules(Set<ClusterRegion> parsedCombinedRegions, List<ChainEntry> nameContext) {
        Set<ClusterRegion> acc = new LinkedHashSet<>(parsedCombinedRegions);
        for (ChainEntry e : nameContext) {
            if (e.name == null) {
                continue;
            }
            for (ClusterRegion s : parsedCombinedRegions) {
                ChainEntry oldKey = s.getEntry();
                if (oldKey == null || oldKey.name != null || oldKey.region != e.region) {
                    continue;
                }
                acc.add(new ClusterRegion(s, e.name));
            }
        }
        return acc;
    }
}
