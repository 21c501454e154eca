package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.graphs.Edge;
import jebl.evolution.graphs.Graph;
import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.ConsensusTreeBuilder;
import jebl.evolution.trees.RootedFromUnrooted;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;

/**
 * Shared helpers for operations that build a consensus or most-probable-topology tree from a set
 * of sampled trees.
 */
abstract class AbstractTreeBuildOperation extends DocumentOperation {

    protected static Tree buildConsensusTree(ConsensusTreeBuilder builder) {
        Tree tree = builder.build();
        tree.setAttribute("name", "consensus");
        tree.setAttribute("consensus method", builder.getMethodDescription());
        return tree;
    }

    /**
     * Replaces, in place, every unrooted tree in the list with a rooted copy, and tags every tree
     * with the "sort by topology" method.
     */
    protected static void rootUnrootedTrees(List<Tree> trees) {
        for (int i = 0; i < trees.size(); i++) {
            Tree tree = trees.get(i);
            tree.setAttribute("consensus method", "sort by topology");
            if (!(tree instanceof RootedTree)) {
                // An unrooted tree is rooted at its first internal node; this throws if the tree
                // has no internal nodes.
                RootedTree rootedTree = new RootedFromUnrooted(tree, tree.getInternalNodes().iterator().next(), true);
                //inherit edge attributes from unrooted tree (but root node may not have any)
                try {
                    // The rooted tree keeps branch data on nodes, so each edge's attributes are
                    // copied onto the child end of that edge.
                    for (Node node : rootedTree.getNodes()) {
                        Node parent = rootedTree.getParent(node);
                        // The root has no parent and so receives no edge attributes.
                        if (parent != null) {
                            Edge edge = tree.getEdge(node, parent);
                            final Map attributeMap = edge.getAttributeMap();
                            if (attributeMap != null) {
                                for (Map.Entry attribute : (Set<Map.Entry>) attributeMap.entrySet()) {
                                    node.setAttribute((String) attribute.getKey(), attribute.getValue());
                                }
                            }
                        }
                    }
                } catch (Graph.NoEdgeException e) {
                    e.printStackTrace();
                    assert false;
                }
                // Replacing elements by index keeps the list's order and size, so the caller's
                // list must allow set().
                trees.set(i, rootedTree);
            }
        }
    }

    /**
     * @param oldDescription    the description of the document that we're working out how to describe
     * @param consensusMethod   String describing the consensus method used for building a consensus tree
     * @param includeOriginals  whether to include the original sampled trees
     * @param newTreeCount      the number of new trees, including the original trees if includeOriginals is set.
     *                          Without the originals this can be 1 (signalling a single consensus tree) or a
     *                          larger number of trees
     * @param sampledTreeCount  the number of trees in the original sample, that were used to construct the new trees
     *
     * @return  A description for the new document with the fixed text and numbers put in.  May be overly verbose.
     */
    protected static String describeTreeSet(String oldDescription, String consensusMethod, boolean includeOriginals,
                                            int newTreeCount, int sampledTreeCount) {
        if (oldDescription != null) {
            // strip a trailing "(N trees)" from the old description
            int parenthesisIndex = oldDescription.lastIndexOf("(");
            // Only a trailing "(N trees)" is stripped, for example "Run (100 trees)" becomes "Run
            // "; if the text between the parenthesis and the last space is not an integer, the
            // description stays unchanged.
            if (parenthesisIndex != -1 && oldDescription.endsWith(" trees)")) {
                try {
                    Integer.valueOf(oldDescription.substring(parenthesisIndex + 1, oldDescription.lastIndexOf(" ")));
                    oldDescription = oldDescription.substring(0, parenthesisIndex);
                } catch (Exception e) {
                    //don't care
                }
            }

        }
        StringBuilder description = new StringBuilder();
        // Counts only the newly built trees; for example newTreeCount 101 with 100 included
        // originals gives 1, which yields the singular "Consensus tree" wording.
        int numberStandardTrees = newTreeCount - (includeOriginals ? sampledTreeCount : 0);
        if(numberStandardTrees == 1) {
            // Capitalises the first letter of the method, so consensusMethod must be non-empty.
            description.append(Character.toUpperCase(consensusMethod.charAt(0))).append(consensusMethod.substring(1)).append(" tree ");
        }else {
            description.append(numberStandardTrees).append(" ").append(consensusMethod).append(" trees ");
        }
        if(includeOriginals) {
            if(oldDescription == null) {
                description.append("and the ").append(sampledTreeCount).append(" original trees");
            }else {
                description.append("and the ").append(sampledTreeCount).append(" original trees in ").append(oldDescription);
            }

            // With originals included the text ends in "constructed from" with nothing after it.
            description.append(numberStandardTrees == 1 ? " it was" : " they were").append(" constructed from");
        }else {
            description.append("constructed from ");
            if(oldDescription == null) {
                description.append(sampledTreeCount).append(" original trees");
            }else {
                description.append("the ").append(sampledTreeCount).append(" original trees in ").append(oldDescription);
            }
        }

        return description.toString();
    }

    protected static ConsensusTreeBuilder createTreeBuilder(boolean isRootedMethod, Taxon outgroup, Tree[] trees,
                                                              double supportThreshold, TreeBuilderFactory.ConsensusMethod consensusMethod) {
        // Rooted builders ignore the outgroup; only the unrooted builder uses it.
        return isRootedMethod ?
                TreeBuilderFactory.buildRooted(trees, supportThreshold, consensusMethod) :
                TreeBuilderFactory.buildUnRooted(trees, outgroup, supportThreshold, consensusMethod);
    }

    /**
     * Returns null when no method's name matches the "treeBuilding.buildMethod" option value.
     */
    protected static TreeBuilderFactory.Method findBuildMethod(Options options) {
        TreeBuilderFactory.Method chosenMethod = null;
        for(TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
            if(method.getName().equals(options.getValueAsString("treeBuilding.buildMethod"))) {
                chosenMethod = method;
                break;
            }
        }
        return chosenMethod;
    }
}
