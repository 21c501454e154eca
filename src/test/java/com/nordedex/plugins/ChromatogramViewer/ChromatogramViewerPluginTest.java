/*
 * Builds chromatogram documents in memory and checks the plugin's viewer factory. A read with
 * traces gets a viewer whose graph pane widens with the X scale spinner and paints the A and C
 * traces in their colours. A read without traces gets no viewer. The paint test draws the pane
 * into an offscreen image and collects every pixel colour, so it needs no visible window.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChromatogramViewerPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Collects every descendant of the given type, depth first in component order, including
     * matches nested inside other matches. The container passed in is not itself tested.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /** Four residues over a 40 sample trace: channel A (0) flat at 1000, channel C (1) flat at 500, G and T silent. */
    private static AnnotatedPluginDocument read(boolean withTraces) {
        // A single zero-filled array serves as both the G trace and the T trace.
        int[] a = new int[40], c = new int[40], silent = new int[40];
        Arrays.fill(a, 1000);
        Arrays.fill(c, 500);
        int[][] traces = withTraces ? new int[][]{a, c, silent, silent} : null;
        // The residues ACAC have four entries in each per-residue array. The trace length passed
        // is 40 with traces and 0 without, so the no-trace read has neither trace arrays nor
        // samples.
        DefaultNucleotideGraph graph = (DefaultNucleotideGraph) DefaultNucleotideGraph.createNucleotideGraph(
                traces, new int[]{5, 15, 25, 35}, new int[]{40, 40, 40, 40}, 4, withTraces ? 40 : 0);
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideGraphSequence("read", "", "ACAC", new Date(), graph));
    }

    @Test
    public void tracesArePaintedInBaseColoursAndScaleWithTheXSpinner() throws Exception {
        DocumentViewerFactory factory = new ChromatogramViewerPlugin().getDocumentViewerFactories()[0];
        DocumentViewer viewer = factory.createViewer(new AnnotatedPluginDocument[]{read(true)});
        JComponent component = viewer.getComponent();
        SwingUtilities.invokeAndWait(() -> { });   // the stored scales are applied after construction
        // The first GraphPane and the first JSpinner in tree order are used, so the test depends
        // on the X scale spinner coming before any other spinner.
        GraphPane pane = find(component, GraphPane.class).get(0);

        JSpinner xScale = find(component, JSpinner.class).get(0);
        xScale.setValue(3);
        // At spinner value 3, the pane's preferred width is expected to be 40 trace samples times
        // e: round(2.71828 × 40) = round(108.73) = 109.
        assertEquals(Math.round(Math.exp(1.0) * 40), pane.getPreferredSize().width);

        pane.setSize(400, 300);
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setClip(0, 0, 400, 300);   // as when Swing paints it
        pane.paint(g);
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                // The alpha byte is masked off so each pixel compares by RGB alone against the
                // masked base colours below.
                colours.add(image.getRGB(x, y) & 0xFFFFFF);
            }
        }
        assertTrue(colours.contains(Color.RED.darker().getRGB() & 0xFFFFFF));   // A trace
        assertTrue(colours.contains(Color.BLUE.getRGB() & 0xFFFFFF));           // C trace
    }

    @Test
    public void sequencesWithoutTracesGetNoChromatogramViewer() {
        DocumentViewerFactory factory = new ChromatogramViewerPlugin().getDocumentViewerFactories()[0];
        // A read whose graph has no traces must make createViewer return null, so no chromatogram
        // viewer is offered for it.
        assertNull(factory.createViewer(new AnnotatedPluginDocument[]{read(false)}));
    }
}
