/*
 * Registers the Distances viewer with the document framework and decides, for one selected
 * document at a time, whether a DistanceMatrixViewer is built. createViewer runs its checks in a
 * fixed order: it rejects trees tagged as Linnaeus trees, then contigs and alignments with fewer
 * than two sequences, and only then fetches the stored matrix. The static helpers getTree and
 * getDistanceMatrix take the first tree out of a rooted-tree or same-taxa-trees document and read
 * the matrix a tree builder attached to it as the "&DistanceMatrix" attribute. Any other document
 * type gives a null tree and so a null matrix.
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
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;

public class DistanceMatrixViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Distances";
    }

    public String getDescription() {
        return "Displays the distance matrix for a tree";
    }

    public String getHelp() {
        return "The Distances viewer displays a matrix of all pairwise distances between taxa in a tree." +
                "<br><br>" +
                "Rows, columns and cells can be selected by clicking and the selection will be reflected in " +
                "other viewers such as the Tree View and Alignment View." +
                "<h3>Matrix</h3>" +
                "The Distances viewer can display two different matrices:" +
                "<ul>" +
                "<li>Original Matrix: This is only available on trees created with certain tree building programs. It shows the distances that were calculated using the original distance model (eg. Tamura-Nei)." +
                "<li>Patristic Distances: These are calculated by the viewer by summing the branch lengths between each pair of taxa." +
                "</ul>" +
                "<h3>Heat Map</h3>" +
                "When Heat Map is turned on, distances are represented by shades of gray. A lighter gray means further apart while darker means closer together. The longest distance in the tree is white and the shortest distance is black (may not be zero).";
    }

    /**
     * createViewer reads only annotatedDocs[0], relying on these signatures to limit the selection
     * to a single document of one of the three types.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature sig1 = new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1);
        DocumentSelectionSignature sig2 = new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1);
        DocumentSelectionSignature sig3 = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
        return new DocumentSelectionSignature[] {sig1, sig2, sig3};
    }

    /**
     * A tree counts here only when it is rooted and its root node carries a non-null
     * "isLinnaeusTree" attribute; the attribute's value is never inspected. Alignments and empty
     * tree lists give a null tree and so return false.
     */
    private boolean isLinnaeusTree(AnnotatedPluginDocument annotatedDoc) {
        Tree tree = getTree(annotatedDoc);
        if(tree instanceof RootedTree && ((RootedTree)tree).getRootNode().getAttribute("isLinnaeusTree") != null) {
            return true;
        }
        return false;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocs) {
        // Returning null means no viewer is created for this selection.
        if(isLinnaeusTree(annotatedDocs[0])) {
            return null;
        }

        if (DocumentType.isAlignment(annotatedDocs[0])){
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocs[0].getDocumentOrCrash();
            if (alignment.isContig()) {
                // Don't show distance matrices on contigs
                return null;
            }
            if (alignment.getNumberOfSequences() < 2) {
                //sequence list contain less than 2 sequences
               return null;
            }
        }

        // For alignments getTree returns null, so the matrix passed on is null; the options then
        // offer only the computed Identity matrix.
        final DistanceMatrix matrix = getDistanceMatrix(annotatedDocs[0]);
        return new DistanceMatrixViewer(annotatedDocs, matrix);
    }

    /**
     * True only for a SameTaxaTreesDocument holding two or more trees; a null list, a single tree
     * or any other document type gives false.
     */
    static boolean hasMultipleTrees(AnnotatedPluginDocument sameTaxaTreesDoc) {
        PluginDocument document = sameTaxaTreesDoc.getDocumentOrCrash();
        if(document instanceof SameTaxaTreesDocument) {
            List<? extends Tree> trees = ((SameTaxaTreesDocument)document).getTrees();
            return trees != null && trees.size() > 1;
        }
        return false;
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * Null when there is no tree or the tree has no "&DistanceMatrix" attribute; if the attribute
     * holds some other type, the cast throws ClassCastException.
     */
    public static DistanceMatrix getDistanceMatrix(AnnotatedPluginDocument doc) {
        Tree tree = getTree(doc);
        return tree != null ? (DistanceMatrix)tree.getAttribute("&DistanceMatrix") : null;
    }
    
    /**
     * Picks the tree to measure: the tree of a RootedTreeDocument, or only the first of a
     * SameTaxaTreesDocument, so later trees never affect the matrix lookup. Any other type, a null
     * list or an empty list gives null.
     */
    static Tree getTree(AnnotatedPluginDocument doc) {
        PluginDocument document = doc.getDocumentOrCrash();

        Tree tree = null;
        if(document instanceof RootedTreeDocument) {
            tree = ((RootedTreeDocument)document).getTree();
        } else if(document instanceof SameTaxaTreesDocument) {
            List<? extends Tree> trees = ((SameTaxaTreesDocument)document).getTrees();
            tree = trees != null && trees.size() != 0?(Tree)trees.get(0):null;
        }
        return tree;
    }
}
