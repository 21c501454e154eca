/*
 * Parses text rules, one per line, into named combination clusters and standalone clusters. A line
 * "name: a, b, ..." defines a combination, and a line with no rule colon, or whose text before the
 * colon is a chain name, becomes a standalone cluster. The constructor validates each rule,
 * records inexact members as standalone clusters too, and gives an inexact combination an extra
 * exact copy under the same name. After parsing, every linker-bearing chain in the supplied list
 * adds linker copies of matching clusters and combinations, and the results fill the two public
 * lists.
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
     * Filled once by the constructor, with the parsed combinations first and their linker variants
     * after, with no duplicates.
     */
    public final List<CombinationCluster> combinations = new ArrayList<CombinationCluster>();
    /**
     * Filled once by the constructor, in first-seen order. Holds standalone lines, inexact
     * combination members, and linker variants of both.
     */
    public final List<NamedCluster> simpleClusters = new ArrayList<NamedCluster>();

       /**
        * Guava trims each piece before dropping empties, so blank and whitespace-only lines
        * vanish, e.g. "a\n \n b " gives [a, b].
        */
       private static List<String> splitLines(String text) {
            return Splitter.on("\n").omitEmptyStrings().trimResults().splitToList(text);
        }
        /**
         * Lines are compared after trimming, and the first occurrence keeps its place, e.g. "A\nB"
         * merged with "B\nC" gives "A\nB\nC".
         */
        public static String mergeRules(String rule1, String rule2) {
            Set<String> merged = new LinkedHashSet<String>(splitLines(rule1));
            merged.addAll(splitLines(rule2));
            return StringUtilities.join("\n", merged);
        }
        /**
         * Throws DocumentOperationException on the first invalid line, so a partly valid rule set
         * yields no parser.
         */
        public CombinationRuleParser(String rules, boolean addStandardCombinations, List<ChainInfo> chains) throws DocumentOperationException {
            List<String> lines = splitLines(rules);
            // Maps each combination name to its first member list so a repeated name can be
            // checked against it.
            Map<String, List<NamedCluster>> combinationClusters = new HashMap<String, List<NamedCluster>>();
            // This local set collects standalone clusters during parsing and hides the public
            // field of the same name until it is copied there at the end.
            Set<NamedCluster> simpleClusters = new LinkedHashSet<NamedCluster>();
            Set<CombinationCluster> moreCombinations = new LinkedHashSet<CombinationCluster>();
            for (String line : lines) {
                for (ChainInfo chain : chains) {
                    // hide the ': ' after a linker so it isn't taken as the rule separator
                    line = line.replace(String.format("%s: ", chain.linker), String.format("%s?|", chain.linker));
                }
                // Because linker colons were masked just above, this finds the first colon that is
                // not directly followed by a space after a linker, i.e. the rule separator.
                int index = line.indexOf(":");
                for (ChainInfo chain : chains) {
                    // undo the replacement above
                    line = line.replace(String.format("%s?|", chain.linker), String.format("%s: ", chain.linker));
                }
                // Also taken for a standalone cluster when the text before the colon is a chain
                // name, so a colon belonging to a chain-prefixed cluster name is not mistaken for
                // a rule. Without addStandardCombinations such a line is an error.
                if (index < 0 || ChainInfo.isChainName(line.substring(0, index))) {
                    if (!addStandardCombinations) {
                        throw new DocumentOperationException("Can't find ':' in combination rule: " + line);
                    }
                    simpleClusters.add(new NamedCluster(line, true));
                    continue;
                }
                // The group name may not match a gene, template or existing cluster name; the two
                // checks below reject such a clash.
                String nameGroup = line.substring(0, index).trim();
                NamedCluster group = new NamedCluster(nameGroup, false);
                if (NextgenBiologicsAnnotator.isGeneOrTemplate(group.name)) {
                    throw new DocumentOperationException("Combination rule name can't match an existing gene or template cluster name: " + line);
                }
                if (NextgenBiologicsAnnotator.isClusterName(group.name)) {
                    throw new DocumentOperationException("Combination rule name can't match an existing cluster name: " + line);
                }
                // Empty items between commas are dropped, so "X: a,,b" has two members and passes,
                // while "X: a" fails.
                List<String> names = Splitter.on(",").omitEmptyStrings().trimResults().splitToList(line.substring(index + 1));
                if (names.size() < 2) {
                    throw new DocumentOperationException("There must be at least two clusters in combination rule: " + line);
                }
                List<NamedCluster> members = new ArrayList<NamedCluster>();
                for (String name : names) {
                    try {
                        NamedCluster cluster = new NamedCluster(name, true);
                        members.add(cluster);
                        // Inexact members are also listed as standalone clusters so they are
                        // computed individually as well.
                        if (cluster.isInexact()) {
                            simpleClusters.add(cluster);
                        }
                    } catch (DocumentOperationException e) {
                        // Rewraps a member parse error so the message names the rule it came from.
                        throw new DocumentOperationException("For combination rule: " + nameGroup + ": " + e.getMessage(), e);
                    }
                }
                // Repeating a rule name is allowed only with an equal member list. The repeat
                // still reaches moreCombinations, but the set drops it because CombinationCluster
                // equality compares group and members.
                if (combinationClusters.containsKey(group.name)) {
                    List<NamedCluster> firstVersion = combinationClusters.get(group.name);
                    if (!firstVersion.equals(members)) {
                        throw new DocumentOperationException("Combination rule name cannot be used more than once with different cluster contents: " + group.name);
                    }
                } else {
                    combinationClusters.put(group.name, members);
                }

                // Whole-combination inexact clustering needs plain, non-gene members of a single
                // residue kind; every violation throws instead of being skipped.
                if (group.isInexact()) {
                    // check that the members can be clustered together as a whole
                    boolean hasAminoAcid = false;
                    boolean hasNucleotide = false;
                    String type = group.method.isSimilarity() ? "similarity" : "identity";
                    for (NamedCluster member : members) {
                        if (member.isInexact()) {
                            throw new DocumentOperationException("Entire combination " + type + " clustering can't be applied to a combination containing a similarity or identity cluster: " + group.name);
                        }
                        if (NextgenBiologicsAnnotator.isGeneName(member.name)) {
                            throw new DocumentOperationException("Entire combination " + type + " clustering can't be applied to a combination containing a gene: " + group.name);
                        }
                        if (NextgenBiologicsAnnotator.isAminoAcid(member.name)) {
                            hasAminoAcid = true;
                        } else {
                            hasNucleotide = true;
                        }
                    }
                    if (hasNucleotide && hasAminoAcid) {
                        throw new DocumentOperationException("Entire combination " + type + " clustering can't be applied to mixture of amino acid and nucleotides: " + group.name);
                    }
                    if (hasAminoAcid && group.method.isSimilarity()) {
                        throw new DocumentOperationException("Entire combination " + type + " clustering can't be applied to nucleotides: " + group.name);
                    }
                }
                // An inexact combination is added twice: once as this exact summary under the
                // plain name, then as itself below.
                if (group.isInexact()) {
                    // also add the combination under its plain, exact name
                    NamedCluster summary = new NamedCluster(group.name, false);
                    CombinationCluster summaryCluster = new CombinationCluster(summary, members);
                    moreCombinations.add(summaryCluster);
                }
                moreCombinations.add(new CombinationCluster(group, members));
            }
            // Variants are computed from the complete set, so a rule parsed later still gets its
            // linker copies.
            this.combinations.addAll(addCombinationVariants(moreCombinations, chains));
            this.simpleClusters.addAll(addChainVariants(simpleClusters, chains));
        }

        /**
         * For each chain with a linker, every original cluster on that same chain without a linker
         * gets a copy carrying that linker. Originals come first, and variants follow in chain
         * order.
         */
        private Collection<? extends NamedCluster> addChainVariants(Set<NamedCluster> original, List<ChainInfo> chains) {
            Set<NamedCluster> result = new LinkedHashSet<NamedCluster>(original);
            for (ChainInfo chainInfo : chains) {
                if (chainInfo.linker != null) {
                    // add a linker variant of each cluster without a linker on the same chain
                    for (NamedCluster namedCluster : original) {
                        // Only the original set is scanned, so a cluster that already has a linker
                        // is never given a second one.
                        if (namedCluster.getChain().linker == null && namedCluster.getChain().chain == chainInfo.chain) {
                            result.add(new NamedCluster(namedCluster, chainInfo.linker));
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Works like addChainVariants, but per combination it uses getCommonChain(false), so a
         * combination whose members lie on different chains, or include a member with no chain,
         * gets no linker copy.
         */
        private Collection<? extends CombinationCluster> addCombinationVariants(Set<CombinationCluster> combinations, List<ChainInfo> chains) {
            Set<CombinationCluster> result = new LinkedHashSet<CombinationCluster>(combinations);
            for (ChainInfo chainInfo : chains) {
                if (chainInfo.linker != null) {
                    // add a linker variant of each combination without a linker on the same chain
                    for (CombinationCluster combination : combinations) {
                        ChainInfo commonChain = combination.getCommonChain(false);
                        if (commonChain != null && commonChain.linker == null && commonChain.chain == chainInfo.chain) {
                            result.add(new CombinationCluster(combination, chainInfo.linker));
                        }
                    }
                }
            }
            return result;
        }
}
