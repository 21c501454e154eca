package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SimpleRootedTree;

/**
 * Builds a {@link RootedTree} from the lineages of a set of taxa.
 */
class TaxonomyTreeBuilder {


    /**
     * Builds a {@link RootedTree} whose external nodes are the given taxa.
     *
     * @param taxons
     * @throws IllegalArgumentException if there are no taxa
     */
    public static RootedTree buildTaxonomyTree(TaxonomyDocument.Taxon[] taxons) {
        // Empty input is rejected here because the tree below would have no root.
        if (taxons.length < 1) {
            throw new IllegalArgumentException("Can't build a tree from nothing!");
        }

        SimpleRootedTree tree = new SimpleRootedTree();
        // Get the lineages. Most senior taxa first
        TaxonomyDocument.Taxon[][] lineages = new TaxonomyDocument.Taxon[taxons.length][];
        for(int i = 0; i < taxons.length; i++) {
            List<TaxonomyDocument.Taxon> taxonomies = new ArrayList<TaxonomyDocument.Taxon>();
            TaxonomyDocument.Taxon currentTaxon = taxons[i];
            while(currentTaxon != null) {
                taxonomies.add(currentTaxon);
                currentTaxon = currentTaxon.getParent();
            }
            int length = taxonomies.size();
            lineages[i] = new TaxonomyDocument.Taxon[length];
            for (int j = 0; j < length; j++) {
                // Reversed so index 0 is the most senior taxon; level k of every lineage is then
                // the same depth from the top.
                lineages[i][j] = taxonomies.get(length - 1 - j);
            }
        }

        // Sort the lineages
        Arrays.sort(lineages, new Comparator<TaxonomyDocument.Taxon[]>() {

            // Sort by scientific name down the lineage; on a shared prefix the longer lineage comes first
            public int compare(TaxonomyDocument.Taxon[] o1, TaxonomyDocument.Taxon[] o2) {
                for (int i = 0; i < o1.length && i < o2.length; i++) {
                    int c = o1[i].getScientificName().compareTo(o2[i].getScientificName());
                    if (c != 0) {
                        return c;
                    }
                }
                // Needs every lineage to differ; if two lineages have identical names they sort
                // next to each other and createLevelNodes throws.
                return o2.length - o1.length;
            }
        });



        // Each node returned is a separate top taxon; taxa from different roots stay in separate
        // trees until joined below.
        List<Node> rootLevelNodes = createLevelNodes(tree, lineages, 0, taxons.length, 0);
        if(rootLevelNodes.size() > 1) {
            Logs.temp("multiple independent trees: " + rootLevelNodes.size());
            if(rootLevelNodes.size() == 2) {
                // If one of the trees is the unclassified one, collapse the single child chain of the other
                int rootNodeToCollapse = -1;
                for(int i = 0; i < 2; i++) {
                    // Expects every node to have a "label", which createLevelNodes always sets.
                    if(rootLevelNodes.get(i).getAttribute("label").equals("unclassified sequences")) {
                        rootNodeToCollapse = i;
                    }
                }
                if(rootNodeToCollapse >= 0) {
                    int rootNodeToJoin = 1 - rootNodeToCollapse;
                    Node newRootNode = rootLevelNodes.get(rootNodeToJoin);
                    // Removes the single-child chain only in the classified tree, so the two sides
                    // join at their first real split.
                    newRootNode = collapseSingleChildNodes(tree, newRootNode);
                    rootLevelNodes.set(rootNodeToJoin, newRootNode);
                }
            }
            for(TaxonomyDocument.Taxon t : taxons)  {
            }
            Node allResultsNode = tree.createInternalNode(rootLevelNodes);
            allResultsNode.setAttribute("label", "All Results");
            // The joining node becomes the root of the whole tree.
            tree.setLength(allResultsNode, 0.1);
            // only display the top tree with an "All Results" node as its root.
            rootLevelNodes = Collections.singletonList(allResultsNode);
        }

        if(rootLevelNodes.size() == 0) {
            throw new RuntimeException("We should have built some sort of tree for " + taxons.length + " taxonomies!");
        }
        Node rootNode = rootLevelNodes.get(0);
        // The returned node is not used; collapsing edits the tree in place and leaves the root it
        // ends at.
        rootNode = collapseSingleChildNodes(tree, rootNode);
        return tree;
    }

    /**
     * Collapses nodes with only one child, so that a chain of single branches down from the root
     * is not shown as separate levels.
     * @param tree -
     * @param root the node to collapse down
     * @return The collapsed  node
     */
    private static Node collapseSingleChildNodes(SimpleRootedTree tree, Node root) {
        // Removes one-child nodes down from the root until a node has several children or is a
        // species.
        while(tree.getChildren(root).size() == 1 &&
               // species level nodes are not collapsed, otherwise we may lose the contextual species name.
               !TaxonomyDocument.TaxonomicLevel.Species.toString().equals(root.getAttribute("taxonomicLevel"))
              ) {
            Node child = tree.getChildren(root).get(0);
            tree.deleteInternalNode(root);
            root = child;
        }
        return root;
    }


    /**
     * Creates the children nodes of some taxons at a certain level of classification
     * @param tree The new tree being created
     * @param lineages This array must be sorted ( see the comparitor)
     * @param startNode The first index of lineages to consider (inclusive)
     * @param endNode The last index of lineages to consider (exclusive)
     * @param level Indicates how deep the tree is created so far (0 = root)
     * @return One node for each distinct taxon at this level among lineages start..end, each the root of the subtree below it.
     */
    private static List<Node> createLevelNodes(SimpleRootedTree tree, TaxonomyDocument.Taxon[][] lineages, final int startNode, final int endNode, int level) {
        List<Node> nodes = new ArrayList<Node>();

        int currentNode = startNode;
        while(currentNode < endNode) {

            int firstGreaterNode = currentNode + 1;
            // Sorting puts lineages with the same taxon at this level next to each other, so each
            // group is one run.
            while(firstGreaterNode < endNode && lineages[currentNode][level].equals(lineages[firstGreaterNode][level])) {
                firstGreaterNode++;
            }
            // now groups of taxa with the same "level"(e.g genus) "level-name" (e.g Homo)(depending on the level argument) are from currentNode..firstGreaterNode (non-inclusive)
            // so we want to create a new tree of that rank which has children all lower than that rank.
            TaxonomyDocument.Taxon currentSpecies = lineages[currentNode][level];
            String levelName = currentSpecies.getScientificName();
            TaxonomyDocument.TaxonomicLevel levelType = currentSpecies.getTaxonomicLevel();

            Node currentNodeN;

            // The lineage ends at this level, so this taxon is a leaf; a second lineage ending the
            // same way would be a duplicate.
            if(lineages[currentNode].length - 1 == level) {
                // final terminal level, so we need to make sure that the range is [x,x+1)
                if(firstGreaterNode != currentNode + 1) {
                    throw new RuntimeException("Should not happen - we must have duplicates");
                }
                // create a leaf node because there is no more detail.
                currentNodeN = tree.createExternalNode(Taxon.getTaxon(levelName));
            } else {
                //create an internal node because there is more detail to add

                List<Node> levelsUnder = createLevelNodes(tree, lineages, currentNode, firstGreaterNode, level + 1);
                currentNodeN = tree.createInternalNode(levelsUnder);
            }

            // Every taxonomy branch is the same length, so the tree shows ranks and not distances.
            tree.setLength(currentNodeN, 0.1);

            currentNodeN.setAttribute("label", levelName);

            if(levelType != TaxonomyDocument.TaxonomicLevel.NoRank) {
                currentNodeN.setAttribute("taxonomicLevel", levelType.toString());
            }
            nodes.add(currentNodeN);

            currentNode = firstGreaterNode;
        }
        return nodes;
    }
}
