/*
 * Builds a rooted tree from taxonomy taxa. Each taxon's parent chain becomes a root-to-leaf path,
 * and the paths are sorted so that shared lineages sit next to each other. createNodes then turns
 * each run of equal taxa into an internal node and each path end into a leaf. Several top-level
 * lineages are joined under an added root, and chains of single-child nodes above species level
 * are collapsed.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SimpleRootedTree;

class TaxonTreeBuilder {

    /**
     * Every node created here gets this same length, so only the branching pattern carries
     * information.
     */
    private static final double branchLength = 0.1;
    /**
     * Compared with the labels of the top-level nodes, which are the scientific names of root
     * taxa, to find the unclassified group.
     */
    public static final String unclassifiedLabel = "unclassified sequences";

    public static RootedTree buildTree(TaxonomyDocument.Taxon[] taxa) {
        if(taxa.length < 1) {
            throw new IllegalArgumentException("Can't build a tree from nothing!");
        }

        SimpleRootedTree tree = new SimpleRootedTree();

        TaxonomyDocument.Taxon[][] taxonPaths = new TaxonomyDocument.Taxon[taxa.length][];
        for(int i = 0; i < taxa.length; i++) {
            List<TaxonomyDocument.Taxon> path = new ArrayList<TaxonomyDocument.Taxon>();
            TaxonomyDocument.Taxon currentTaxon = taxa[i];
            // The parent walk stops at null and yields leaf-to-root order, which the copy below
            // reverses so that index equals depth, as createNodes expects.
            while(currentTaxon != null) {
                path.add(currentTaxon);
                currentTaxon = currentTaxon.getParent();
            }
            int pathLength = path.size();
            taxonPaths[i] = new TaxonomyDocument.Taxon[pathLength];
            for(int pathPosition = 0; pathPosition < pathLength; pathPosition++) {
                // For a collected path [species, genus, root] of length 3, position 0 takes
                // element 2, the root.
                taxonPaths[i][pathPosition] = path.get(pathLength-1-pathPosition);
            }
        }
        Arrays.sort(taxonPaths, new Comparator<TaxonomyDocument.Taxon[]>(){
            /**
             * Compares its two arguments for order.  Returns a negative integer,
             * zero, or a positive integer as the first argument is less than, equal
             * to, or greater than the second.<p>
             *
             * @param o1 the first object to be compared.
             * @param o2 the second object to be compared.
             * @return a negative integer, zero, or a positive integer as the
             *         first argument is less than, equal to, or greater than the
             *         second.
             */
            public int compare(TaxonomyDocument.Taxon[] o1, TaxonomyDocument.Taxon[] o2) {
                // Names are compared depth by depth, so paths that share a prefix of ancestors
                // sort together.
                for(int i = 0; i < o1.length && i < o2.length; i++) {
                    int comp = o1[i].getScientificName().compareTo(o2[i].getScientificName());
                    if(comp != 0) {
                        return comp;
                    }
                }
                // On an equal common prefix the longer path sorts first, e.g. lengths 3 and 2 give
                // 2-3 = -1; two identical paths still compare as 0.
                return o2.length - o1.length;  //just in case so that they can't in theory be equal
            }
        });

        // Starts at depth 0 over all paths and returns one node per distinct root taxon.
        List<Node> nodes = createNodes(tree, taxonPaths, 0, taxa.length, 0);
        if(nodes.size() > 1) {
            //we have multiple disjoint trees so let's join them up
            Logs.info("multiple independent trees: " + nodes.size());
            // When one of exactly two roots is the unclassified group, the other root's
            // single-child chain is shortened before both go under the new root.
            if(nodes.size() == 2) {
                //so we had unclassified sequences, and everything else
                //let's collapse single-child chains in the classified part
                int unclassifiedIndex = -1;
                for (int i = 0; i < 2; i++) {
                    Node node = nodes.get(i);
                    if (node.getAttribute("label").equals(unclassifiedLabel)) {
                        unclassifiedIndex = i;
                    }
                }
                if (unclassifiedIndex >= 0) {
                    //it was there!
                    int i = 1-unclassifiedIndex;
                    Node node = nodes.get(i);
                    nodes.set(i, collapseSingleChildChain(tree, node));
                }
            }

            for(TaxonomyDocument.Taxon taxon : taxa) {
            }
            Node node;
            // The new root takes all top-level nodes as its children.
            node = tree.createInternalNode(nodes);
            node.setAttribute("label", "All Results");
            tree.setLength(node, branchLength);
            nodes = Collections.singletonList(node);
        }
        if(nodes.size() == 0) {
            throw new RuntimeException("We should have built some sort of tree for " + taxa.length + " taxonomies!");
        }
        // The tree is changed in place, so the returned node is not needed here.
        collapseSingleChildChain(tree, nodes.get(0));

        return tree;
    }

    /**
     * Deletes the node and steps to its child while it has exactly one child and is not marked
     * Species. Nodes without a taxonomicLevel attribute (NoRank) can also be removed. Returns the
     * first node with zero or several children, or a species.
     */
    private static Node collapseSingleChildChain(SimpleRootedTree tree, Node node) {
        while(true) {
            List<Node> children = tree.getChildren(node);

            if (children.size() == 1 && !TaxonomyDocument.TaxonomicLevel.Species.toString().equals(node.getAttribute("taxonomicLevel"))) {
                Node child = children.get(0);
                tree.deleteInternalNode(node);
                node = child;
            } else {
                break;
            }
        }
        return node;
    }

    private static List<Node> createNodes(SimpleRootedTree tree, TaxonomyDocument.Taxon[][] taxonomy, int start, int end, int locationInTaxonomy) {
        int i = start;
        List<Node> result = new ArrayList<Node>();
        while (i < end) {
            // A path shorter than the current depth already became a leaf higher up and is
            // skipped.
            if(locationInTaxonomy >= taxonomy[i].length) {
                i++;
                continue;
            }
            int j = i+1;
            // Extends j over the run of paths holding the same taxon at this depth, which the
            // earlier sort keeps contiguous.
            while (j < end && locationInTaxonomy < taxonomy[j].length && taxonomy[i][locationInTaxonomy].equals(taxonomy[j][locationInTaxonomy])) {  //if we've got multiple
                j++;
            }

            Node node;
            TaxonomyDocument.Taxon taxon = taxonomy[i][locationInTaxonomy];
            String label = taxon.getScientificName();
            TaxonomyDocument.TaxonomicLevel taxonomicLevel = taxon.getTaxonomicLevel();
            // The path ends here, so it becomes a leaf. Only an identical following path can share
            // this taxon, such as the same taxon given twice.
            if(taxonomy[i].length - 1 == locationInTaxonomy) {
                if(j != i+1) {
                    throw new RuntimeException("Should not happen - we must have duplicates");
                }
                Taxon linnaeusTaxon = Taxon.getTaxon(label);
                node = tree.createExternalNode(linnaeusTaxon);
            }
            else {
                // Recurses one level deeper over just this run of paths.
                node = tree.createInternalNode(createNodes(tree, taxonomy, i, j, locationInTaxonomy + 1));
            }
            tree.setLength(node, branchLength);
            node.setAttribute("label", label);
            // NoRank taxa get no taxonomicLevel attribute.
            if(taxonomicLevel != TaxonomyDocument.TaxonomicLevel.NoRank) {
                node.setAttribute("taxonomicLevel", taxonomicLevel.toString());
            }
            result.add(node);
            // Moves on to the first path of the next run.
            i = j;
        }
        return result;
    }
}
