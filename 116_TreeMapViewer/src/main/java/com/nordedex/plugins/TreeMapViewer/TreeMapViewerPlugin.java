/*
 * Supplies one document viewer factory that offers a tree map view when exactly one rooted tree
 * document or same-taxa trees document is selected. The factory hands the selected document to
 * createTreeMapViewer. That method extracts a rooted tree and accepts it only if the root carries
 * the isLinnaeusTree attribute. It then measures the tree's depth with getTreeDepth and refuses
 * trees deeper than 100 with a message dialog. A null return means no viewer is created for the
 * document.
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
    /**
     * Shared by the plugin and by its factory, so both report the same name and description.
     */
    private static final String NAME = "Linnaeus View";
    private static final String DESCRIPTION = "A tree map view for Linnaeus results";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The array holds a single factory, so this plugin contributes exactly one viewer type.
        return new DocumentViewerFactory[] {
                new DocumentViewerFactory() {
                    @Override
                    public String getName() {
                        return NAME;
                    }

                    @Override
                    public String getDescription() {
                        return DESCRIPTION;
                    }

                    @Override
                    public String getHelp() {
                        return "This viewer provides an alternative view of a tree for Linnaeus results." +
                                "  Nodes are represented as nested boxes." +
                                "  Hits within a single species are shown on a tree within a single box." +
                                "  The top hit is clearly marked." +
                                "  You can navigate around the view in the following ways:" +
                                "  <ul><li>Left click to zoom in</li>" +
                                "<li>Right click to zoom out</li>" +
                                "<li>Alt-drag the view to move it around</li></ul>" +
                                "You can jump to the alignment document for a particular hit or taxon by clicking" +
                                " on the hit or taxon name."
                                ;
                    }

                    @Override
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // Each signature requires a selection of exactly one document of that
                        // type, so a selection of several trees is not offered this viewer.
                        return new DocumentSelectionSignature[] {
                                new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1),
                                new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
                        };
                    }

                    @Override
                    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
                        // The signatures guarantee one document, so only index 0 is read. If
                        // getDocumentOrNull yields null, every instanceof check below is false and
                        // the result is null.
                        return createTreeMapViewer(documents[0].getDocumentOrNull());
                    }

                }
        };
    }

    public static TreeMapViewer createTreeMapViewer(PluginDocument document) {
        // The alignment is passed on only when the same document also implements
        // SequenceAlignmentDocument; otherwise the viewer receives null.
        SequenceAlignmentDocument sequenceAlignmentDoc = document instanceof SequenceAlignmentDocument ? (SequenceAlignmentDocument)document : null;
        RootedTree tree = null;
        if(document instanceof RootedTreeDocument) {
            tree = ((RootedTreeDocument) document).getTree();
        }
        else if(document instanceof SameTaxaTreesDocument) {
            // Only the first tree in the set is viewed. If that tree is not rooted, tree stays
            // null and no viewer is made.
            Tree t = ((SameTaxaTreesDocument)document).getTrees().get(0);
            if(t instanceof RootedTree) {
                tree = (RootedTree)t;
            }
        }

        if(tree != null) {
            // Trees without the marker on their root are declined silently, with no dialog.
            if(tree.getRootNode().getAttribute("isLinnaeusTree") == null) {
                return null;
            }
            int depth = getTreeDepth(tree, tree.getRootNode());
            // For example, a chain of 101 nodes with no species level gives a depth of 101 and is
            // rejected, while a depth of exactly 100 is still displayed.
            if(depth > 100) {
                Dialogs.showMessageDialog("This tree has a depth of " + depth + " nodes, and is too large to display a Linnaeus view.  This may be an error; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send us the tree");
                return null;
            }
            return new TreeMapViewer(tree, sequenceAlignmentDoc);
        }
        // Reached when no rooted tree could be taken from the document.
        return null;
    }

    // Depth in nodes; a species-level node counts as a single level regardless of what lies below it.
    private static int getTreeDepth(RootedTree tree, Node node) {
        int maxChildrenDepth = 0;

        // Leaves count as one level.
        if(tree.getChildren(node).size() == 0) {
            return 1;
        }

        String taxonomicLevel = (String)node.getAttribute("taxonomicLevel");
        // equalsIgnoreCase returns false for a null attribute, so nodes without a taxonomic level
        // keep recursing. A species node stops the descent however many hits lie under it.
        if(TaxonomyDocument.TaxonomicLevel.Species.toString().equalsIgnoreCase(taxonomicLevel)) {
            return 1;
        }

        // The cast to List<Node> is unchecked; the children are treated as Node values.
        for(Node node2 : (List<Node>) tree.getChildren(node)) {
            maxChildrenDepth = Math.max(maxChildrenDepth, getTreeDepth(tree, node2));
        }
        // For example, root to genus to species gives species 1, genus 1 + 1 = 2, and root 2 + 1 =
        // 3.
        return maxChildrenDepth + 1;
    }
}
