/*
 * Registers one document viewer for exactly one rooted tree document or one same-taxa trees
 * document and builds it through createTreeMapViewer. That method takes the document's rooted
 * tree, or the first tree of a tree set when it is rooted. It returns null unless the root carries
 * the marker attribute checked below and the tree depth, counted down to species level, is at most
 * 100 nodes. Deeper trees show a message instead of a viewer.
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
     * Shared by the plugin and its viewer factory, so both show the same name.
     */
    private static final String NAME = "Linnaeus View";
    private static final String DESCRIPTION = "A tree map view for Linnaeus results";


    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new DocumentViewerFactory() {
                    public String getName() {
                        return NAME;
                    }

                    public String getDescription() {
                        return DESCRIPTION;
                    }

                    public String getHelp() {
                        return "This viewer provides an alternative view of a tree for Linnaeus results.  Nodes are represented as nested boxes.  " +
                                "Hits within a single species are shown on a tree within a single box.  The top hit is clearly marked.  " +
                                "You can navigate around the view in the following ways:  <ul><li>Left click to zoom in</li><li>Right click to zoom out</li>" +
                                "<li>Alt-drag the view to move it around</li></ul>You can jump to the alignment document for a particular hit or taxon by clicking on the hit or taxon name.";
                    }

                    // Each signature accepts exactly one document of that type.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[] {
                                new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1),
                                new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1),
                        };
                    }

                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        // Only the first document is used; if getDocumentOrNull gives null, every
                        // instanceof test below fails and no viewer is made.
                        return createTreeMapViewer(annotatedDocuments[0].getDocumentOrNull());
                    }
                }
        };
    }

    public static TreeMapViewer createTreeMapViewer(PluginDocument pluginDocument) {
        // Non-null only when the same document is also a sequence alignment; the viewer receives
        // it alongside the tree.
        SequenceAlignmentDocument alignmentDocument = pluginDocument instanceof SequenceAlignmentDocument ?  (SequenceAlignmentDocument) pluginDocument : null;
        RootedTree tree = null;
        if (pluginDocument instanceof RootedTreeDocument) {
            tree = ((RootedTreeDocument) pluginDocument).getTree();
        } else if (pluginDocument instanceof SameTaxaTreesDocument) {
            // Only the first tree of the set is shown, and only if it is rooted.
            Tree t = ((SameTaxaTreesDocument) pluginDocument).getTrees().get(0);
            if (t instanceof RootedTree) {
                tree = (RootedTree) t;
            }
        }

        if (tree != null) {
            // Trees whose root lacks this attribute are not shown by this viewer.
            if (tree.getRootNode().getAttribute("isLinnaeusTree") == null) {
                return null;
            }
            int maxDepth = getMaxDepth(tree, tree.getRootNode());
            // Trees deeper than 100 nodes get a message and are not laid out.
            if (maxDepth > 100) {
                Dialogs.showMessageDialog("This tree has a depth of " + maxDepth + " nodes, and is too large to display a Linnaeus view.  " + 
                        "This may be an error; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send us the tree");
                return null;
            }
            return new TreeMapViewer(tree, alignmentDocument);
        }
        return null;
    }

    /**
     * Counts the nodes on the longest path down from node. A leaf or a species-level node counts
     * as 1 and its children are not visited, so root, genus, then a species with many hits gives
     * 3. The level comparison ignores case, and a missing level attribute never matches.
     */
    private static int getMaxDepth(RootedTree tree, Node node) {
        int maxDepth = 0;
        if (tree.getChildren(node).size() == 0) {
            return 1;
        }
        String level = (String) node.getAttribute("taxonomicLevel");
        if (TaxonomyDocument.TaxonomicLevel.Species.toString().equalsIgnoreCase(level)) {
            return 1;
        }
        for (Node child : tree.getChildren(node)) {
            maxDepth = Math.max(maxDepth, getMaxDepth(tree, child));
        }
        return maxDepth + 1;
    }
}
