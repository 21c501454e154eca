/*
 * Shared helpers for tree-building operations, built on the jebl tree library. A consensus builder
 * is chosen as rooted or unrooted by createConsensusBuilder, and buildConsensusTree runs it and
 * labels the result. rootAllTrees converts a list of trees to rooted form in place. getBuildMethod
 * maps the build-method string stored under the "treeBuilding." option prefix to a factory method
 * constant.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.graphs.Graph;
import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.ConsensusTreeBuilder;
import jebl.evolution.trees.RootedFromUnrooted;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;

abstract class AbstractTreeBuildOperation extends DocumentOperation{
    public static final String treeBuildingKey = "treeBuilding";
    public static final String treeBuildingPrefix = treeBuildingKey+".";
    public static final String alignmentKey = "alignment";

    /**
     * Runs the builder once and tags a non-null result with a fixed name and the builder's own
     * method description, so callers can tell consensus trees apart from raw trees.
     */
    protected static Tree buildConsensusTree(ConsensusTreeBuilder builder)
    {
          Tree tree = builder.build();
          if(tree!=null)
          {
            tree.setAttribute("name", "consensus");
            tree.setAttribute("consensus method", builder.getMethodDescription());
          }

          return tree;
    }

    /**
     * Edits the list in place through set, so the caller must pass a mutable list. Every tree gets
     * the "sort by topology" method attribute, rooted or not.
     */
    protected static void rootAllTrees(List<Tree> trees) {
        for(int i = 0; i < trees.size(); i++)
        {
            Tree tree = trees.get(i);
            tree.setAttribute("consensus method", "sort by topology");
            if(!(tree instanceof RootedTree))
            {
                // An unrooted tree is rooted at whichever internal node its iterator yields first.
                RootedFromUnrooted rootedTree = new RootedFromUnrooted(tree, tree.getInternalNodes().iterator().next(), true);
                try {
                    // Values such as support are stored on edges of the unrooted tree. Each one is
                    // copied onto the child node of the matching rooted edge; the root has no
                    // parent and is skipped.
                    for(Node node : rootedTree.getNodes()){
                        Node parentNode = rootedTree.getParent(node);
                        if(parentNode == null){
                            continue;
                        }
                        Map<String, Object> uRooted = tree.getEdge(node, parentNode).getAttributeMap();
                        if(uRooted != null){
                            for(Map.Entry<String, Object> attribute : uRooted.entrySet()){
                                node.setAttribute(attribute.getKey(), attribute.getValue());
                            }
                        }
                    }
                } catch (Graph.NoEdgeException e) {
                    e.printStackTrace();
                    assert false;
                }

                // The replacement keeps the list the same length and order.
                trees.set(i, rootedTree);
            }
        }
    }

    /**
     * The outgroup is passed only to the unrooted builder and is ignored when the root is
     * preserved.
     */
    protected static ConsensusTreeBuilder createConsensusBuilder(boolean preserveRoot, Taxon outgroup, Tree[] trees, double cutoff, TreeBuilderFactory.ConsensusMethod method){
        return preserveRoot ? TreeBuilderFactory.buildRooted(trees, cutoff, method) : TreeBuilderFactory.buildUnRooted(trees, outgroup, cutoff, method);
    }

    /**
     * Returns null when no factory method's name equals the stored option string.
     */
    protected static TreeBuilderFactory.Method getBuildMethod(Options treeBuildingOptions){

          TreeBuilderFactory.Method result = null;

          for (TreeBuilderFactory.Method buildMethod : TreeBuilderFactory.Method.values()) {
              if (buildMethod.getName().equals(treeBuildingOptions.getValueAsString(treeBuildingPrefix + "buildMethod"))) {
                  result = buildMethod;
                  break;
              }
          }

          return result;
    }
}
