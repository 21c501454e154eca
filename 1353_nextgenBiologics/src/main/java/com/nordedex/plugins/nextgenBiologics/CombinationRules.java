/*
 * Parses the combination-rule text, one rule per trimmed non-empty line, into ClusterCombination
 * rules and standalone inexact clusters. A line of the form 'name: a, b, ...' becomes a
 * combination after checks on its name and members; a line without a rule colon becomes a
 * standalone cluster when allowed. Inexact members of combinations are also collected as
 * standalone clusters. Both lists are finally widened with chain-labelled copies for every
 * labelled ChainKey option.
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
    public final List<ClusterCombination> rules = new ArrayList<>();
    public final List<ClusterSpec> standaloneClusters = new ArrayList<>();

    private static List<String> lines(String clusterSpecs) {
        return Splitter.on("\n").omitEmptyStrings().trimResults().splitToList(clusterSpecs);
    }
    /**
     * Union of both texts' lines, trimmed with blanks dropped, first text's order first and exact
     * repeats removed.
     */
    public static String mergeLines(String options1, String options2) {
        Set<String> lines = new LinkedHashSet<>(lines(options1));
        lines.addAll(lines(options2));
        return StringUtilities.join("\n", lines);
    }

    public CombinationRules(String ruleString, boolean allowStandalone, List<ChainKey> options) throws DocumentOperationException {
        List<String> ruleLines = lines(ruleString);
        Map<String, List<ClusterSpec>> combinationMap = new HashMap<>();
        Set<ClusterSpec> inexactStandaloneClusters = new LinkedHashSet<>();
        Set<ClusterCombination> thisRules = new LinkedHashSet<>();
        for (String ruleLine : ruleLines) {
            // Chain labels are themselves followed by ': ', so 'label: ' is swapped for the
            // same-length 'label?|' while the rule colon is found, then swapped back; equal length
            // keeps colonIndex valid in the restored line. For a line 'L: x' whose only colon
            // follows chain label L, colonIndex becomes -1.
            for(ChainKey chainOption: options) {
                ruleLine = ruleLine.replace(String.format("%s: ", chainOption.label), String.format("%s?|", chainOption.label));
            }
            int colonIndex = ruleLine.indexOf(":");
            for(ChainKey chainOption: options) {
                ruleLine = ruleLine.replace(String.format("%s?|", chainOption.label), String.format("%s: ", chainOption.label));
            }

            // No rule colon, or a chain instance before it, means the whole line becomes a
            // standalone cluster spec.
            if (colonIndex < 0 || ChainKey.isChainInstance(ruleLine.substring(0, colonIndex)) ) {//ex: heavy: gene1+gene2, light: variable

                if (!allowStandalone) {
                    throw new DocumentOperationException("Can't find ':' in combination rule: " + ruleLine);
                }
                inexactStandaloneClusters.add(new ClusterSpec(ruleLine, true));
            } else {
                String combinedClusterName = ruleLine.substring(0, colonIndex).trim();
                ClusterSpec combinedSpec = new ClusterSpec(combinedClusterName, false);
                // A combined name may not reuse an annotation name or a statistics field name.
                if (NextgenBiologicsAnnotator.isAnnotationNameField(combinedSpec.name)) {
                    throw new DocumentOperationException("Combination rule name can't match an existing gene or template cluster name: " + ruleLine);
                }
                if (NextgenBiologicsAnnotator.isStatisticsField(combinedSpec.name)) {
                    throw new DocumentOperationException("Combination rule name can't match an existing cluster name: " + ruleLine);
                }
                // Members are comma separated with blanks dropped, so 'c: a,,' has one member and
                // is rejected.
                List<String> ruleMembers = Splitter.on(",").omitEmptyStrings().trimResults().splitToList(ruleLine.substring(colonIndex + 1));
                if (ruleMembers.size() < 2) {
                    throw new DocumentOperationException("There must be at least two clusters in combination rule: " + ruleLine);
                }
                List<ClusterSpec> subClusterSpecs = new ArrayList<>();
                for (String subCluster : ruleMembers) {
                    try {
                        ClusterSpec spec = new ClusterSpec(subCluster, true);
                        subClusterSpecs.add(spec);
                        // Inexact members are also recorded in the standalone set.
                        if(spec.isInexact()) {
                            inexactStandaloneClusters.add(spec);
                        }
                    } catch (DocumentOperationException e) {
                        throw new DocumentOperationException("For combination rule: " + combinedClusterName + ": " + e.getMessage(), e);
                    }
                }

                // A rule name may repeat only with an equal member list.
                if (combinationMap.containsKey(combinedSpec.name) && !combinationMap.get(combinedSpec.name).equals(subClusterSpecs)) {
                    throw new DocumentOperationException("Combination rule name cannot be used more than once with different cluster contents: " + combinedSpec.name);
                }
                combinationMap.put(combinedSpec.name, subClusterSpecs);

                // Whole-combination inexact clustering needs exact, non-gene members that are all
                // nucleotide or all amino acid, and similarity is refused for nucleotides.
                if (combinedSpec.isInexact()) {
                    // Check composition
                    boolean hasAmino = false;
                    boolean hasNucleotide = false;
                    String methodName = combinedSpec.method.isSimilarity() ? "similarity" : "identity";

                    for (ClusterSpec subCluster : subClusterSpecs) {
                        if (subCluster.isInexact()) {
                            throw new DocumentOperationException("Entire combination " + methodName + " clustering can't be applied to a combination containing a similarity or identity cluster: " + combinedSpec.name);
                        }
                        // check for gene names
                        if (NextgenBiologicsAnnotator.isGeneField(subCluster.name)) {
                            throw new DocumentOperationException("Entire combination " + methodName + " clustering can't be applied to a combination containing a gene: " + combinedSpec.name);
                        }
                        // Any member not recognised as a nucleotide field counts as amino acid.
                        if (NextgenBiologicsAnnotator.isNucleotideField(subCluster.name)) {
                            hasNucleotide = true;
                        } else {
                            hasAmino = true;
                        }
                    }
                    if (hasAmino && hasNucleotide) {
                        throw new DocumentOperationException("Entire combination " + methodName + " clustering can't be applied to mixture of amino acid and nucleotides: " + combinedSpec.name);
                    }
                    if (hasNucleotide && combinedSpec.method.isSimilarity()) {
                        throw new DocumentOperationException("Entire combination " + methodName + " clustering can't be applied to nucleotides: " + combinedSpec.name);
                    }
                }

                // An inexact rule also yields a combination under a spec built from the bare name,
                // added just before the inexact one.
                if (combinedSpec.isInexact()) {
                    ClusterSpec strippedCombinedSpec = new ClusterSpec(combinedSpec.name, false);
                    ClusterCombination bareCombination = new ClusterCombination(strippedCombinedSpec, subClusterSpecs);
                    thisRules.add(bareCombination);
                }
                ClusterCombination newClusterCombination = new ClusterCombination(combinedSpec, subClusterSpecs);
                thisRules.add(newClusterCombination);
            }
        }
        this.rules.addAll(expandRules(thisRules, options));
        this.standaloneClusters.addAll(expandClusters(inexactStandaloneClusters, options));
    }

    /**
     * Keeps every original cluster and, for each option carrying a label, adds a labelled copy of
     * each unlabelled cluster of the same chain; the linked set drops repeats and keeps insertion
     * order.
     */
    private Collection<? extends ClusterSpec> expandClusters(Set<ClusterSpec> inexactStandaloneClusters, List<ChainKey> options) {
        Set<ClusterSpec> result = new LinkedHashSet<>(inexactStandaloneClusters);
        for(ChainKey option: options) {
            if(option.label == null) {
                continue;
            }
            for (ClusterSpec usedInRule : inexactStandaloneClusters) {
                if (usedInRule.getChainInfo().label == null && usedInRule.getChainInfo().chain == option.chain) {
                    //add labelled version
                    result.add(new ClusterSpec(usedInRule, option.label));
                }
            }
        }
        return result;
    }

    /**
     * Same expansion for rules via getChain(false): rules whose members disagree on chain or lack
     * chain info, and rules already labelled, are never copied. With an unlabelled heavy option
     * and a heavy option labelled H, an unlabelled all-heavy rule is kept and also copied with H.
     */
    private Collection<? extends ClusterCombination> expandRules(Set<ClusterCombination> rulesForBothChains, List<ChainKey> options) {
        Set<ClusterCombination> rules = new LinkedHashSet<>(rulesForBothChains);
        for(ChainKey option: options) {
            if(option.label == null) {
                continue;
            }
            for (ClusterCombination rule : rulesForBothChains) {
                ChainKey chain = rule.getChain(false);
                if (chain == null || chain.label != null || chain.chain != option.chain) {
                    continue;
                }
                ClusterCombination updatedRule = new ClusterCombination(rule, option.label);
                rules.add(updatedRule);
            }
        }
        return rules;
    }
}
