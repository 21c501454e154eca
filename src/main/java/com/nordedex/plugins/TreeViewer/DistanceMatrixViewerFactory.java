/*
 * Offers a viewer of pairwise distances for one selected tree, tree group or alignment.
 * createViewer returns null instead of a viewer in three cases: when the document's tree root
 * carries an "isLinnaeusTree" attribute, when the alignment is a contig, or when the alignment has
 * fewer than two sequences. For the remaining tree documents, getTree picks the single tree or the
 * first tree of a group, and getDistanceMatrix reads a matrix stored on that tree as its
 * "&DistanceMatrix" attribute. The matrix, which may be null, is passed with the documents to
 * DistanceMatrixViewer.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.List;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;

public class DistanceMatrixViewerFactory extends DocumentViewerFactory  {

    public String getName() {
        return "Distances";
    }

    public String getDescription() {
        return "Displays the distance matrix for a tree";
    }

    public String getHelp() {
        return "The Distances viewer displays a matrix of all pairwise distances between taxa in a tree or alignment." +
                "<br><br>" +
                "Rows, columns and cells can be selected by clicking and the selection will be reflected in other viewers such as the Tree View and Alignment View." +
                "<h3>Matrix</h3>" +
                "The Distances viewer can display a few different matrices:" +
                "<ul>" +
                "<li>Original Matrix: Shows the distances that were calculated using the original distance model (eg. Tamura-Nei). Only available on trees created with certain tree building programs." +
                "<li>Patristic Distances: These are calculated by the viewer by summing the branch lengths between each pair of taxa. Available on any tree." +
                "<li>% Identity: Displays the percentage of positions where two sequences have an identical base or residue. Available on any alignment." +
                "<li># Identities: Displays the absolute number of positions where two sequence have an identical base or residue. Available on any alignment." +
                "<li># Differences: Displays the absolute number of positions where two sequence have non-identical bases or residues. Available on any alignment." +
                "<li>% Similarity: Only available on protein alignments. Displays the percentage of columns where the residues have at least the specified threshold in the BLOSUM score matrix. Gap vs gap columns are excluded from calculations. Gap vs non-gaps are treated as being below the threshold." +
                "</ul>" +
                "<h3>Heat Map</h3>" +
                "When Heat Map is turned on, distances are represented by shades of gray. A lighter gray means further apart while darker means closer together. The longest distance in the tree is white and the shortest distance is black (may not be zero).";
    }

    /**
     * Each signature sets both the minimum and maximum count to 1, so exactly one document is
     * selected, which is why the other methods read only annotatedDocuments[0].
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature tree = new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1);
        DocumentSelectionSignature treeGroup = new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1);
        DocumentSelectionSignature alignment = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
        return new DocumentSelectionSignature[] {tree, treeGroup, alignment};
    }

    /**
     * Alignments yield no tree from getTree, so this returns false for them. For a tree group,
     * only the first tree's root is checked. Only the attribute's presence counts, not its value.
     */
    private boolean isLinnaeusTree(AnnotatedPluginDocument seqDoc) {
        Tree tree = getTree(seqDoc);
        if (tree instanceof RootedTree) {
            RootedTree rootedTree = (RootedTree) tree;
            Node root = rootedTree.getRootNode();

            if (root.getAttribute("isLinnaeusTree") != null)
                return true;
        }
        return false;
    }

    /**
     * The Linnaeus check runs first, so such a tree never reaches the matrix lookup.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        if(isLinnaeusTree(annotatedDocuments[0]))
            return null;

        // A contig, or an alignment with a single sequence, has no pairs to compare, so it gets no
        // viewer; two or more sequences pass through.
        if(DocumentType.isAlignment(annotatedDocuments[0])) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) annotatedDocuments[0].getDocumentOrCrash();
            if(alignmentDocument.isContig())
                return null;
            if(alignmentDocument.getNumberOfSequences() < 2)
                return null;
        }

        // For an alignment, getTree gives null, so matrix is null here. A tree lacking the stored
        // attribute also gives null. In both cases the viewer is still built.
        final DistanceMatrix matrix = getDistanceMatrix(annotatedDocuments[0]);
        return new DistanceMatrixViewer(annotatedDocuments, matrix);
    }

    /**
     * This is true only for a tree group holding two or more trees. A group with one tree, a null
     * tree list, or any other document type gives false.
     */
    static boolean hasMultipleTrees(AnnotatedPluginDocument document) {
        PluginDocument doc = document.getDocumentOrCrash();
        if(doc instanceof SameTaxaTreesDocument) {
            SameTaxaTreesDocument treesDocument = (SameTaxaTreesDocument) doc;
            List<? extends Tree> trees = treesDocument.getTrees();
            return trees != null && trees.size() > 1;
        }
        return false;
    }

    public boolean isLicensedOnly() {
        return true;
    }

    /**
     * The result is null when there is no tree or when the tree has no "&DistanceMatrix"
     * attribute. The cast assumes that any value stored under that key is a DistanceMatrix.
     */
    public static DistanceMatrix getDistanceMatrix(AnnotatedPluginDocument doc) {
        Tree tree = getTree(doc);
        return tree != null ? (DistanceMatrix)tree.getAttribute("&DistanceMatrix") : null;
    }

    /**
     * Only the two tree document types produce a tree; an alignment or any other document gives
     * null.
     */
    static Tree getTree(AnnotatedPluginDocument doc) {
        PluginDocument document = doc.getDocumentOrCrash();
        Tree tree = null;
        if(document instanceof RootedTreeDocument) {
            RootedTreeDocument treeDoc = (RootedTreeDocument) document;
            tree = treeDoc.getTree();
        } else if(document instanceof SameTaxaTreesDocument) {
            SameTaxaTreesDocument treesDocument = (SameTaxaTreesDocument) document;
            List<? extends Tree> trees = treesDocument.getTrees();
            // A group of three trees yields trees.get(0). An empty or null list yields null rather
            // than throwing.
            tree = trees != null && trees.size() != 0 ? trees.get(0) : null;
        }
        return tree;
    }
}
