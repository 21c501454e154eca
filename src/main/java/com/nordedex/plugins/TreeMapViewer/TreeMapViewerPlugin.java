/*
 * Registers the tree map viewer with the host application and decides which documents it can show.
 * The single factory accepts exactly one rooted-tree document or one same-taxa-trees document and
 * passes it to createLinnaeusViewer. That method pulls out a rooted tree and returns a
 * TreeMapViewer only when the tree's root carries the isLinnaeusTree attribute; otherwise it
 * returns null.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;

/**
 * A plugin which provides a Zoomable TreeMap based viewer for a biological tree.
 */
public class TreeMapViewerPlugin extends NordedexGeneiousPlugin{
    public String getName() {
        return "Linnaeus View";
    }

    public String getDescription() {
        return "A tree map view for Linnaeus results";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Returns one anonymous factory whose name and description match the plugin's own.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new DocumentViewerFactory() {
                    public String getName() {
                        return "Linnaeus View";
                    }

                    public String getDescription() {
                        return "A tree map view for Linnaeus results";
                    }

                    public String getHelp() {
                        return "This viewer provides an alternative view of a tree for Linnaeus results.  " +
                                "Nodes are represented as nested boxes.  " +
                                "Hits within a single species are shown on a " +
                                "tree within a single box.  The top hit is clearly marked.  " +
                                "You can navigate around the view in the following ways:  " +
                                "<ul><li>Left click to zoom in</li>" +
                                "<li>Right click to zoom out</li>" +
                                "<li>Alt-drag the view to move it around</li></ul>" +
                                "You can jump to the alignment document for a " +
                                "particular hit or taxon by clicking on the hit or taxon name.";
                    }

                    // Each signature requires at least one and at most one document, so the viewer
                    // is offered only when a single document of either tree type is selected.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[]{
                                new DocumentSelectionSignature(RootedTreeDocument.class,1,1),
                                new DocumentSelectionSignature(SameTaxaTreesDocument.class,1,1)
                        };
                    }

                    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
                        // Only the first document is used, and the signatures make it the only
                        // one. If getDocumentOrNull yields null, every instanceof test fails and
                        // the result is null.
                        return createLinnaeusViewer(documents[0].getDocumentOrNull());
                    }
                }
        };
    }

    /**
     * Returns null when the document holds no rooted tree whose root carries the marker attribute.
     */
    public static TreeMapViewer createLinnaeusViewer(PluginDocument doc) {
        // The viewer gets the document as its alignment only when the document also implements
        // SequenceAlignmentDocument; otherwise it gets null.
        SequenceAlignmentDocument seqAlignment = doc instanceof SequenceAlignmentDocument ?(SequenceAlignmentDocument)doc:null;
        RootedTree tree = null;
        if(doc instanceof RootedTreeDocument) {
            tree = ((RootedTreeDocument)doc).getTree();
        }else if(doc instanceof SameTaxaTreesDocument) {
            // Only the first tree of the set is examined; if that tree is not rooted, tree stays
            // null and no viewer is built.
            Tree t = ((SameTaxaTreesDocument)doc).getTrees().get(0);
            if(t instanceof RootedTree) {
                tree = (RootedTree)t;
            }
        }
        // The marker attribute only has to be present; its value is never checked.
        if(tree == null || tree.getRootNode().getAttribute("isLinnaeusTree") == null) {
            return null;
        }
        return new TreeMapViewer(tree, seqAlignment);
    }
}
