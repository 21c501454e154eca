package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SortedRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

/**
 * Tree shown beside the sequences, with the sequences reordered to match the order of the tree's leaves.
 */
public class SequenceViewerTree {

    private int width = 0; // pixel
    private int scale;
    private RootedTree tree;
    private SequenceViewerPreferences preferences;
    private int levels;
    private int[] taxonOrder = null;

    public SequenceViewerTree(AnnotatedPluginDocument document, List sequenceDocuments, SequenceViewerPreferences preferences) {
        this.preferences = preferences;
        PluginDocument pluginDocument = document.getDocument();
        if (!(pluginDocument instanceof PhylogenyDocument)) {
            resetWithError(null);
            return;
        }
        PhylogenyDocument phylogenyDocument = (PhylogenyDocument) pluginDocument;
        List<? extends Tree> trees = phylogenyDocument.getTrees();
        // Only the first tree is shown.
        Tree tree = trees.get(0);
        if (tree != null) {
            RootedTree rootedTree = Utils.rootTheTree(tree);
            // The leaf order of this sorted tree decides the order of the sequence rows.
            this.tree = new SortedRootedTree(rootedTree, SortedRootedTree.BranchOrdering.INCREASING_NODE_DENSITY);
            // check if the taxa match the sequence names and map each leaf to the index of its sequence
            List<Node> nodes = new ArrayList<Node>(sequenceDocuments.size()); // initialize with number of sequences to save some reallocation
            collectLeaves(this.tree, this.tree.getRootNode(), nodes);
            List<SequenceDocument> sortedDocuments = new ArrayList<SequenceDocument>(sequenceDocuments.size());
            taxonOrder = new int[nodes.size()];
            int nodeIndex = 0;
            for (Node node : nodes) {
                String nodeName = this.tree.getTaxon(node).getName();
                boolean foundOne = false;
                int sequenceIndex = 0;
                // The first sequence with a matching name wins; its position in the original list
                // is recorded.
                for (SequenceDocument sequence : (List<SequenceDocument>) sequenceDocuments) { // now look if it matches the child iterated through in the tree
                    if (nodeName.equals(sequence.getName())) { // found a match
                        // A second leaf matching the same sequence means the pairing is not one to
                        // one, so the tree is dropped.
                        if (sortedDocuments.contains(sequence)) { // .. but has already been selected -> no unique assignment possible
                            resetWithError("Sequences with duplicate names encountered: " + sequence.getName() + " (probable renamed sequence in old Geneious version)");
                            return;
                        }
                        sortedDocuments.add(sequence);
                        foundOne = true;
                        break; // taxon <-> sequence pair found
                    }
                    sequenceIndex++;
                }
                if (!foundOne) { // no matching sequence record found for the current taxon
                    resetWithError("Taxon name \"" + nodeName + "\" not found in sequences (probable renamed sequence in old Geneious version)");
                    return;
                }
                // taxonOrder maps leaf position to the original sequence index.
                taxonOrder[nodeIndex++] = sequenceIndex;
            }
            // reorder the sequence list to the order of the tree's leaves
            sequenceDocuments.clear();
            for (SequenceDocument sequenceDocument : sortedDocuments) {
                sequenceDocuments.add(sequenceDocument);
            }
            // compute the fixed total width
            levels = Utils.maxLevels(this.tree);
            scale = 5; // initially
            // Example: 30 levels tries scales 5, 4, 3 (widths 150, 120, 90) and keeps 3; with 100
            // or more levels scale ends at 0.
            while (scale >= 1) { // narrow the tree until it is less than 100 pixels wide
                width = levels * scale;
                if (width >= 100) {
                    scale--;
                    continue;
                }
                break;
            }
            width = levels * scale;
            width += 7; // extra margin
        } else {
            this.tree = null; // invalidate whatever it was before
        }
    }

    public int getScale() { // pixels per tree level
        return scale;
    }

    public int getLevels() { // maximum number of levels of the tree
        return levels;
    }

    public void resetWithError(String errorText) {
        if (errorText != null) {
            Logs.warning(errorText);
        }
        // taxonOrder is kept, so mapIndex can still remap after an error.
        width = 0;
        tree = null;
    }

    public boolean hasTree() {
        return tree != null;
    }

    public RootedTree getTree() {
        return tree;
    }

    // for external access to taxon order (i.e. for draw code)
    public int mapIndex(int index) {
        // Without a tree the index is passed through unchanged.
        return (taxonOrder != null) ? taxonOrder[index] : index;
    }

    // returns whether tree is active
    public boolean isActive() {
        // All of these must hold; otherwise the tree takes no width.
        return hasTree() && preferences.showTree
                && preferences.showSpecialCharacters && !preferences.isSpecialView()
                && preferences.isPro();
    }

    // returns the clade tree width of the actual layout
    public int getEffectiveWidth() {
        return isActive() ? width : 0;
    }

    private void collectLeaves(RootedTree tree, Node node, List<Node> nodes) {
        if (tree.isExternal(node)) {
            nodes.add(node);
        } else {
            for (Node child : tree.getChildren(node)) {
                collectLeaves(tree, child, nodes);
            }
        }
    }

    // returns 0 if there is a tree, otherwise the given indent
    public int resolveIndex(int lastIndex, int nextIndex, int hintIndent) {
        if (tree != null) {
            return 0;
        }
        return hintIndent;
    }
}
