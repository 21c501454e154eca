/*
 * Checks that the treemap viewer factory draws only trees whose root carries the isLinnaeusTree
 * flag. A shared fixture builds a small search-result tree by hand, tagging each hit tip with an
 * e-value, a hit number and a taxonomic level. Each test wraps that tree in a document and asks
 * the plugin's first viewer factory for a viewer. Building the viewer must also store the smallest
 * and largest e-value on internal nodes. The layout check then polls the piccolo canvas, because
 * it may still be empty right after the viewer is built.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import edu.umd.cs.piccolo.PCanvas;
import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SimpleRootedTree;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JComponent;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TreeMapViewerPluginTest {

    @BeforeClass
    public static void initialize() {
        // Sets up the test runtime once for the class, before any document or factory below is
        // created.
        TestGeneious.initialize();
    }

    /**
     * Every hit is a species-level tip; searchTree gives hitA 1e-50, hitB 1e-20 and hitC 1e-10, so
     * the smallest and largest values under the hits node are 1e-50 and 1e-10.
     */
    private static Node hit(SimpleRootedTree tree, String name, double eValue, int hitNumber) {
        Node node = tree.createExternalNode(Taxon.getTaxon(name));
        node.setAttribute("eValue", eValue);
        node.setAttribute("hitNumber", hitNumber);
        node.setAttribute("taxonomicLevel", "species");
        return node;
    }

    /** Query plus a genus of two hits and a third hit, as a sequence search result tree. */
    private static SimpleRootedTree searchTree(boolean linnaeus) {
        SimpleRootedTree tree = new SimpleRootedTree();
        Node query = tree.createExternalNode(Taxon.getTaxon("Query"));
        Node genus = tree.createInternalNode(Arrays.asList(hit(tree, "hitA", 1e-50, 0), hit(tree, "hitB", 1e-20, 1)));
        genus.setAttribute("taxonomicLevel", "genus");
        genus.setAttribute("label", "Bacillus");
        // The hits node, marked phylum, holds the Bacillus genus and hitC; the root pairs it with
        // the Query tip.
        Node hits = tree.createInternalNode(Arrays.asList(genus, hit(tree, "hitC", 1e-10, 2)));
        hits.setAttribute("taxonomicLevel", "phylum");
        Node root = tree.createInternalNode(Arrays.asList(query, hits));
        // Without this root flag the same tree is an ordinary tree, which ordinaryTreeGetsNoViewer
        // relies on.
        if (linnaeus) {
            root.setAttribute("isLinnaeusTree", true);
        }
        return tree;
    }

    private static AnnotatedPluginDocument document(SimpleRootedTree tree) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultTreeDocument(tree, "hits", "search result", new Date()));
    }

    private static DocumentViewer view(AnnotatedPluginDocument document) {
        // Index 0 is taken as the treemap factory; createViewer returns null for a document it
        // does not handle, as the second test shows.
        DocumentViewerFactory factory = new TreeMapViewerPlugin().getDocumentViewerFactories()[0];
        return factory.createViewer(new AnnotatedPluginDocument[]{document});
    }

    @Test
    public void searchResultTreeIsDrawnAsNestedBoxes() throws Exception {
        AnnotatedPluginDocument document = document(searchTree(true));
        DocumentViewer viewer = view(document);
        assertNotNull(viewer);
        RootedTree tree = ((DefaultTreeDocument) document.getDocument()).getTree();
        Node hits = null;
        // The root has one tip (Query) and one internal child, so the loop leaves hits pointing at
        // the phylum node.
        for (Node child : tree.getChildren(tree.getRootNode())) {
            if (!tree.isExternal(child)) {
                hits = child;
            }
        }
        // searchTree never sets these attributes, so they were added while the viewer was built:
        // the exact extremes of hitA and hitC, hence delta 0.
        assertEquals(1e-50, (Double) hits.getAttribute("minEValue"), 0);
        assertEquals(1e-10, (Double) hits.getAttribute("maxEValue"), 0);
        JComponent component = viewer.getComponent();
        assertNotNull(component);
        PCanvas canvas = (PCanvas) viewer.getPrintableComponent();
        // Waits up to ten seconds in 50 ms steps until the layer has a first child that has
        // children of its own.
        long deadline = System.currentTimeMillis() + 10000;
        while (canvas.getLayer().getChildrenCount() == 0 || canvas.getLayer().getChild(0).getChildrenCount() == 0) {
            assertTrue("the treemap is laid out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        assertTrue(canvas.getLayer().getChild(0).getChildrenCount() >= 1);
    }

    @Test
    public void ordinaryTreeGetsNoViewer() throws Exception {
        assertNull(view(document(searchTree(false))));
    }
}
