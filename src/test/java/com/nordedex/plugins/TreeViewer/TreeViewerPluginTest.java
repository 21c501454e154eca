/*
 * Exercises three parts of the tree viewer plugin: the first viewer factory, which draws a rooted
 * tree in a TreePane; the second, which shows patristic distances; and the first tree viewer
 * extension, which counts nodes. Trees come from Newick text through a shared importer helper and
 * are wrapped as tree documents. The drawing test calibrates the pane against an off-screen image
 * before reading node positions, then draws and samples one pixel. The distance test paints the
 * matrix panel on the Swing event thread and then polls until the matrix is available.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.graphs.Node;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.TreeChangeEvent;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.TreeSelectionChangeEvent;
import jebl.gui.trees.treeviewer.TreePane;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TreeViewerPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static RootedTree newick(String text) throws Exception {
        // The cast assumes a rooted result; every Newick string used here has a root with two
        // children.
        return (RootedTree) new NewickImporter(new StringReader(text), true).importNextTree();
    }

    private static AnnotatedPluginDocument treeDocument(RootedTree tree) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultTreeDocument(tree, "tree", "", new Date()));
    }

    private static DocumentViewerFactory treeViewFactory() {
        // Index 0 is the tree view; the distance test takes index 1 for the distance matrix view.
        return new TreeViewerPlugin().getDocumentViewerFactories()[0];
    }

    @Test
    public void treeViewLaysOutTipsOfNewickTree() throws Exception {
        DocumentViewerFactory factory = treeViewFactory();
        AnnotatedPluginDocument document = treeDocument(newick("((A:1,B:1):1,C:2);"));
        // A single tree document must satisfy the factory's selection signature before
        // createViewer is tried.
        assertTrue(DocumentSelectionSignature.matches(factory.getSelectionSignatures(), Collections.singletonList(document)));

        DocumentViewer viewer = factory.createViewer(new AnnotatedPluginDocument[]{document});
        assertNotNull(viewer.getComponent());
        // The cast to TreeDocumentViewer exposes the pane, so node positions can be read.
        TreePane pane = ((TreeDocumentViewer) viewer).getTreePane();
        RootedTree shown = pane.getTree();
        // Tips are keyed by taxon name, so the assertions can pick A, B and C whatever order
        // getExternalNodes returns them in.
        Map<String, Node> tips = new HashMap<String, Node>();
        for (Node tip : shown.getExternalNodes()) {
            tips.put(shown.getTaxon(tip).getName(), tip);
        }
        assertEquals(3, tips.size());

        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setColor(java.awt.Color.white);
        g2.fillRect(0, 0, 300, 200);
        // calibrate is called first, so the node points below are computed for a 300 by 200 area.
        pane.calibrate(g2, 300, 200);
        Point2D a = pane.getNodePoint(tips.get("A"));
        Point2D b = pane.getNodePoint(tips.get("B"));
        Point2D c = pane.getNodePoint(tips.get("C"));
        Point2D ab = pane.getNodePoint(shown.getParent(tips.get("A")));
        Point2D root = pane.getNodePoint(shown.getRootNode());
        // tips one row each, in tree order; all three tips at depth 2, their parent at depth 1
        assertTrue(a.getY() < b.getY() && b.getY() < c.getY());
        assertEquals(a.getX(), c.getX(), 1e-6);
        // If the root sits at x = r and the tips at x = t, the AB node must sit at (r + t) / 2,
        // and vertically midway between its children A and B.
        assertEquals((root.getX() + a.getX()) / 2, ab.getX(), 1e-6);
        assertEquals((a.getY() + b.getY()) / 2, ab.getY(), 1e-6);
        // the branch to A is drawn (white background, black branches)
        pane.drawTree(g2, false, false, false, false, 300, 200, true);
        // Samples the pixel halfway along the horizontal branch from AB to A, on A's row; masking
        // to the low 24 bits drops alpha, so any colour other than white counts as drawn.
        assertTrue((image.getRGB((int) ((ab.getX() + a.getX()) / 2), (int) Math.round(a.getY())) & 0xffffff) != 0xffffff);
        g2.dispose();
    }

    @Test
    public void treeViewOffersNoViewerForSequencesOrLinnaeusTrees() throws Exception {
        DocumentViewerFactory factory = treeViewFactory();
        AnnotatedPluginDocument sequence = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("s", "ACGT"));
        // A nucleotide sequence document fails the signature, so the factory is not offered for
        // it.
        assertFalse(DocumentSelectionSignature.matches(factory.getSelectionSignatures(), Collections.singletonList(sequence)));

        RootedTree tree = newick("((A:1,B:1):1,C:2);");
        // Flagging the root is enough for createViewer to return null, even though the document is
        // still a tree document.
        tree.getRootNode().setAttribute("isLinnaeusTree", Boolean.TRUE);
        assertNull(factory.createViewer(new AnnotatedPluginDocument[]{treeDocument(tree)}));
    }

    @Test
    public void statisticsExtensionCountsNodesAndSelectedTips() throws Exception {
        RootedTree tree = newick("((A:1,B:1):1,C:2);");
        // The extension is created with a null first argument; the assertions read the text of the
        // panel's first component, and the tree is supplied through treeChanged before any
        // selection.
        TreeViewerExtension extension = new TreeViewerPlugin().getTreeViewerExtensionFactories()[0].createTreeViewerExtension(null, treeDocument(tree));
        JLabel label = (JLabel) extension.getPanel().getComponent(0);
        extension.treeChanged(new TreeChangeEvent(tree));

        extension.selectionChanged(new TreeSelectionChangeEvent(Collections.<Node>emptySet()));
        // With nothing selected the label shows totals: ((A,B),C) has 3 tips plus the AB node and
        // the root, 5 nodes.
        assertEquals("<html>Nodes: 5<br>Tips: 3</html>", label.getText());

        Node a = tree.getExternalNodes().iterator().next();
        // Selecting one tip and its parent gives 2 selected nodes, of which 1 is a tip, and
        // switches the label to the selected wording.
        extension.selectionChanged(new TreeSelectionChangeEvent(new java.util.HashSet<Node>(java.util.Arrays.asList(a, tree.getParent(a)))));
        assertEquals("<html>Selected Nodes: 2<br>Selected Tips: 1</html>", label.getText());
    }

    @Test
    public void distancesViewShowsPatristicDistancesOfTree() throws Exception {
        AnnotatedPluginDocument document = treeDocument(newick("((A:1,B:1):1,C:2);"));
        final DistanceMatrixViewer viewer = (DistanceMatrixViewer) new TreeViewerPlugin().getDocumentViewerFactories()[1].createViewer(new AnnotatedPluginDocument[]{document});
        // the matrix is calculated in the background once the panel is first painted
        SwingUtilities.invokeAndWait(() -> {
            viewer.getComponent();
            // A fresh Swing component has zero size, so a size is set before painting into an
            // off-screen image.
            viewer.getMatrixPanel().setSize(300, 300);
            viewer.getMatrixPanel().paint(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).createGraphics());
        });
        final DistanceMatrix[] matrix = new DistanceMatrix[1];
        // Polls up to 100 times at 100 ms intervals, about ten seconds, reading getMatrix on the
        // event thread each time.
        for (int i = 0; i < 100 && matrix[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> matrix[0] = viewer.getMatrixPanel().getMatrix());
        }
        assertNotNull(matrix[0]);
        // Patristic distance adds branch lengths along the path: A to B is 1 + 1 = 2, and A to C
        // is 1 + 1 + 2 = 4.
        assertEquals(2.0, matrix[0].getDistance(Taxon.getTaxon("A"), Taxon.getTaxon("B")), 1e-9);
        assertEquals(4.0, matrix[0].getDistance(Taxon.getTaxon("A"), Taxon.getTaxon("C")), 1e-9);
    }
}
