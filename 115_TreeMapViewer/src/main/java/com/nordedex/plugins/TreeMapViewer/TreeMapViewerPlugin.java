/*
 * Registers a Geneious plugin whose single viewer factory offers a tree-map viewer when exactly
 * one rooted-tree or same-taxa-trees document is selected. The factory passes the selected
 * document to createTreeMapViewer. That method takes a rooted tree from it, using only the first
 * tree of a same-taxa set. It builds a viewer only if the tree's root carries an "isLinnaeusTree"
 * attribute and computeDepth reports no more than 100 levels. In every other case it returns null.
 * NAME and DESCRIPTION are shared by the plugin and its factory.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.List;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;

public class TreeMapViewerPlugin extends NordedexGeneiousPlugin {

    private static final String NAME = "Linnaeus View";

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    private static final String DESCRIPTION = "A tree map view for Linnaeus results";

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "2026.1.3";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
            new DocumentViewerFactory() {

                public String getName() {
                    return NAME;
                }

                public String getDescription() {
                    return DESCRIPTION;
                }

                public String getHelp() {
                    return "This viewer provides an alternative view of a tree for " +
                            "Linnaeus results.  " +
                            "Nodes are represented as nested boxes.  Hits within a single species are shown " +
                            "on a tree within a single box.  The top hit is clearly marked.  " +
                            "You can navigate around the view in the following ways: " +
                            " <ul><li>Left click to zoom in</li>" +
                            "<li>Right click to zoom out</li>" +
                            "<li>Alt-drag the view to move it around</li></ul>" +
                            "You can jump to the alignment document for a particular " +
                            "hit or taxon by clicking on the hit or taxon name.";
                }

                // Each signature asks for a minimum and maximum of one document of its type, so
                // the viewer is offered only for a single selected tree document.
                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1),
                        new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
                    };
                }

                public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
                    // Only docList[0] is read, which the signatures make sufficient; if
                    // getDocumentOrNull yields null, every instanceof check below fails and null
                    // is returned.
                    return TreeMapViewerPlugin.createTreeMapViewer(docList[0].getDocumentOrNull());
                }
            }
        };
    }


    public static TreeMapViewer createTreeMapViewer(PluginDocument document) {
        // The alignment stays null unless this same document is also a SequenceAlignmentDocument;
        // either way it is passed unchanged to the viewer.
        SequenceAlignmentDocument alignment = null;
        if (document instanceof SequenceAlignmentDocument) {
            alignment = (SequenceAlignmentDocument) document;
        }
        RootedTree rootedTree = null;
        if (document instanceof RootedTreeDocument) {
            rootedTree = ((RootedTreeDocument) document).getTree();
        } else if (document instanceof SameTaxaTreesDocument) {
            // Only the first tree of the set is shown; if that tree is not a RootedTree,
            // rootedTree stays null and no viewer is created.
            Tree tree = ((SameTaxaTreesDocument) document).getTrees().get(0);
            if (tree instanceof RootedTree) {
                rootedTree = (RootedTree) tree;
            }
        }
        if (rootedTree != null) {
            // Any non-null value of this root attribute marks a Linnaeus tree; other rooted trees
            // fall through to the final null.
            if (rootedTree.getRootNode().getAttribute("isLinnaeusTree") != null) {
                int depth = computeDepth(rootedTree, rootedTree.getRootNode());
                // For example, a computed depth of 101 shows the dialog and returns null, while
                // exactly 100 still builds the viewer.
                if (depth > 100) {
                    Dialogs.showMessageDialog("This tree has a depth of " +
                            depth + " nodes, and is too large to display a Linnaeus view.  This may be an " +
                            "error; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON +
                            " and send us the tree");
                    return null;
                }
                return new TreeMapViewer(rootedTree, alignment);
            }
        }
        return null;
    }

    /**
     * Counts the nodes on the longest downward path from node, stopping at leaves and at
     * species-level nodes, which each count as 1 however many hits sit below them. For example,
     * root → genus → species (with several hit leaves) gives 3.
     */
    private static int computeDepth(RootedTree tree, Node node) {
        if (tree.getChildren(node).size() == 0) return 1;
        // When the attribute is absent, level is null and equalsIgnoreCase returns false, so the
        // recursion continues below that node.
        String level = (String) node.getAttribute("taxonomicLevel");
        if (TaxonomyDocument.TaxonomicLevel.Species.toString().equalsIgnoreCase(level))
            return 1;
        int maxDepth = 0;
        for (Node child : tree.getChildren(node)) {
            maxDepth = Math.max(maxDepth, computeDepth(tree, child));
        }
        return maxDepth + 1;
    }
}
