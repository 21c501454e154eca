/*
 * Registers a viewer factory that offers the tree-map view for one selected rooted-tree or
 * same-taxa-trees document. createTreeMapViewer takes the document's tree; for a multi-tree
 * document that is the first tree, and only if it is rooted. It returns null when the root lacks
 * the isLinnaeusTree attribute, or when the tree is deeper than 100 levels, which also shows a
 * message. Otherwise it builds a TreeMapViewer. getTreeDepth counts levels, stopping at leaves and
 * at species-level nodes.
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
    private static final String DESCRIPTION = "A tree map view for Linnaeus results";


    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "2019.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.201921";
    }

    public int getMaximumApiVersion() {
        return 4;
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
                        return "This viewer provides an alternative view of a " +
                                "tree for Linnaeus results.  " +
                                "Nodes are represented as nested boxes.  Hits within a single species " +
                                "are shown on a tree within a single box.  The top hit is clearly marked.  " +
                                "You can navigate around the view in the following ways:  " +
                                "<ul><li>Left click to zoom in</li>" +
                                "<li>Right click to zoom out</li>" +
                                "<li>Alt-drag the view to move it around</li></ul>" +
                                "You can jump to the alignment document for a particular hit or taxon " +
                                "by clicking on the hit or taxon name.";
                    }

                    // Each signature requires exactly one document of its type, so the viewer is
                    // offered only for a single selected tree document.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[]{
                                new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1),
                                new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
                        };
                    }

                    public DocumentViewer createViewer(AnnotatedPluginDocument[] document) {
                        // Only the first selected document is used. If getDocumentOrNull returns
                        // null, no instanceof test matches and createTreeMapViewer returns null.
                        return createTreeMapViewer(document[0].getDocumentOrNull());
                    }
                }
        };
    }

    public static TreeMapViewer createTreeMapViewer(PluginDocument doc) {
        // The alignment is non-null only when the same document is also a
        // SequenceAlignmentDocument; plain tree documents pass null to the viewer.
        SequenceAlignmentDocument alignmentDocument = doc instanceof SequenceAlignmentDocument ? (SequenceAlignmentDocument) doc : null;
        RootedTree tree = null;
        if (doc instanceof RootedTreeDocument) {
            tree = ((RootedTreeDocument)doc).getTree();
        } else if (doc instanceof SameTaxaTreesDocument) {
            Tree tree1 = ((SameTaxaTreesDocument) doc).getTrees().get(0);
            if (tree1 instanceof RootedTree) tree = (RootedTree) tree1;
        }
        if (tree != null) {
            // Only the attribute's presence is checked, not its value.
            if (tree.getRootNode().getAttribute("isLinnaeusTree") == null) {
                return null;
            }
            int depth = getTreeDepth(tree, tree.getRootNode());
            // Depth counts nodes along the deepest path, so a root whose children are all leaves
            // has depth 2.
            if (depth > 100) {
                Dialogs.showMessageDialog("This tree has a depth of " + depth + " nodes, and is too large to display a Linnaeus view.  This may be an error; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send us the tree");
                return null;
            }
            return new TreeMapViewer(tree,alignmentDocument);
        }
        return null;
    }

    private static int getTreeDepth(RootedTree tree, Node node) {
        int result = 0;
        // A leaf counts as one level.
        if (tree.getChildren(node).size() == 0) return 1;
        String level = (String)node.getAttribute("taxonomicLevel");
        //a species node counts as a single level, whatever lies below it
        if (TaxonomyDocument.TaxonomicLevel.Species.toString().equalsIgnoreCase(level)) return 1;
        for (Node child : tree.getChildren(node)) {
            result = Math.max(result,getTreeDepth(tree,child));
        }
        // Example: root, genus, species with hit leaves gives 1 for the species, 2 for the genus
        // and 3 for the root.
        return result + 1;
    }


}
