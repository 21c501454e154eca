/*
 * Tests the dotplot code at two levels. First it checks the line lists from `DottupOptions` and
 * `DotmatcherOptions` for sequence pairs with a known shared region. Then it checks the Swing
 * viewers from the plugin's two factories. `FIRST` is a 60-base sequence that the tests reuse to
 * build overlapping pairs. The rendering test paints repeatedly until the diagonal shows, because
 * the plot may not be drawn on the first paint. Tests that create a viewer tell it when it is no
 * longer viewed, and the self-viewer test restores a global setting in `finally`.
 */
package com.nordedex.plugins.dotplot;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.emboss.dotplot.DotplotRenderer;
import com.nordedex.plugins.emboss.dotplot.DotplotViewerFactory;
import com.nordedex.plugins.emboss.dotplot.data.DotplotDocuments;
import com.nordedex.plugins.emboss.dotplot.data.DotmatcherOptions;
import com.nordedex.plugins.emboss.dotplot.data.DottupOptions;
import com.nordedex.plugins.emboss.dotplot.data.Line;
import com.nordedex.utilities.GuiUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import static org.junit.Assert.*;

public class DotplotPluginTest {
    /**
     * 60 bases long, which is why a plot of this sequence against itself is 60 pixels wide.
     */
    private static final String FIRST = "ACGTTGCATGCCATAGGACTTAGCCATGACGATCGTACGGATCCATTGACGCTAGCATTA";

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static AnnotatedPluginDocument sequence(String name, String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, residues));
    }

    @Test
    public void dottupFindsTheSharedRegionOfTwoSequences() throws Exception {
        AnnotatedPluginDocument first = sequence("first", FIRST);
        // `second` is `FIRST[20..59]`, 40 bases, so `second[j]` equals `FIRST[j + 20]` for j =
        // 0..39.
        AnnotatedPluginDocument second = sequence("second", FIRST.substring(20));
        DotplotDocuments documents = DotplotDocuments.createFromSequences(DotplotViewerFactory.DotplotType.PAIRWISE, new AnnotatedPluginDocument[]{first, second});
        // The 1000x1000 rectangle is wider than either sequence, so the whole plot is covered.
        List<Line> lines = new DottupOptions(documents).computeLines(new Rectangle(0, 0, 1000, 1000), false);
        // Keeps the longest line; the strict `>` keeps the first of any ties, and `get(0)` throws
        // if no lines were found.
        Line longest = lines.get(0);
        for (Line line : lines) {
            if (line.length > longest.length) {
                longest = line;
            }
        }
        // With x along `first` and y along `second`, the shared run goes from (20, 0) to (59, 39):
        // 40 matching positions on one diagonal.
        assertEquals(20, longest.startX);
        assertEquals(0, longest.startY);
        assertEquals(59, longest.endX);
        assertEquals(39, longest.endY);
        assertEquals(Line.DiagonalType.PRINCIPAL_DIAGONAL, longest.diagonalType);
    }

    @Test
    public void dotmatcherScoresTheSharedRegionOfTwoProteins() throws Exception {
        String protein = "MKTAYIAKQRQISFVKSHFSRQLEERLGLIEVQAPILSRVGDGTQDNLSGAEKAVQVKVKALPDAQ";
        AnnotatedPluginDocument first = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("first", protein));
        // `second` is four glycines followed by `protein[0..29]`, so `second[i + 4]` equals
        // `protein[i]` for i = 0..29.
        AnnotatedPluginDocument second = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("second", "GGGG" + protein.substring(0, 30)));
        DotplotDocuments documents = DotplotDocuments.createFromSequences(DotplotViewerFactory.DotplotType.PAIRWISE, new AnnotatedPluginDocument[]{first, second});
        // Both inputs are amino acid sequences, so the documents are not nucleotide.
        assertFalse(documents.isNucleotide());
        List<Line> lines = new DotmatcherOptions(documents).computeLines(new Rectangle(0, 0, 1000, 1000), false);
        assertFalse(lines.isEmpty());
        for (Line line : lines) {
            // every match lies on the diagonal where first[i] meets second[i + 4]
            assertEquals(4, line.startY - line.startX);
            assertEquals(4, line.endY - line.endX);
        }
    }

    /**
     * Depth-first search that returns the first component of the type, or null if there is none.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void viewerDrawsTheDiagonalOfASequenceAgainstItself() throws Exception {
        DocumentViewerFactory factory = new DotplotPlugin().getDocumentViewerFactories()[0];
        // The same 60 bases are given twice, so the main diagonal is a full-length match.
        DocumentViewer viewer = factory.createViewer(new AnnotatedPluginDocument[]{sequence("a", FIRST), sequence("b", FIRST)});
        DotplotRenderer renderer = find(viewer.getComponent(), DotplotRenderer.class);
        // The preferred width equals the 60 residues of each sequence.
        assertEquals(60, renderer.getPreferredSize().width);
        renderer.setSize(renderer.getPreferredSize());
        // Marks the full 60x60 plot as the visible region, since the renderer is not inside a
        // window on screen.
        renderer.setVisibleRectOverride(new Rectangle(0, 0, 60, 60));
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        int tile = 0;
        int diagonal = 0;
        // Paints every 200 ms for up to 30 seconds, stopping as soon as the diagonal pixel (30,
        // 30) differs from the off-diagonal pixel (5, 50).
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            Graphics2D g = image.createGraphics();
            renderer.paint(g);
            g.dispose();
            tile = image.getRGB(5, 50);
            diagonal = image.getRGB(30, 30);
            if (diagonal != tile) {
                break;
            }
            Thread.sleep(200);
        }
        // Called before the assertions, so the viewer is released even when they fail.
        viewer.getNoLongerViewedListener().noLongerViewed(false);
        // 0xFFFFFFFF is opaque white, the colour expected where there is no match.
        assertEquals(0xFFFFFFFF, tile);
        assertNotEquals("the diagonal match is drawn", tile, diagonal);
    }

    @Test
    public void selfViewerPlotsOneSequenceAgainstItselfOnlyWhenTurnedOn() {
        // The factory at index 1 plots a single sequence against itself.
        DocumentViewerFactory self = new DotplotPlugin().getDocumentViewerFactories()[1];
        AnnotatedPluginDocument[] one = {sequence("a", FIRST.substring(0, 45))};
        GuiUtils.setShowDotplotSelf(false);
        // With the setting off, the factory gives no viewer for a single document.
        assertNull(self.createViewer(one));
        GuiUtils.setShowDotplotSelf(true);
        try {
            DocumentViewer viewer = self.createViewer(one);
            DotplotRenderer renderer = find(viewer.getComponent(), DotplotRenderer.class);
            // A 45-residue sequence against itself gives a square 45x45 plot.
            assertEquals(new java.awt.Dimension(45, 45), renderer.getPreferredSize());
            viewer.getNoLongerViewedListener().noLongerViewed(false);
        } finally {
            // Resets the global setting so that later tests start with it off.
            GuiUtils.setShowDotplotSelf(false);
        }
    }

    @Test
    public void noViewerForAnEmptySequence() {
        DocumentViewerFactory factory = new DotplotPlugin().getDocumentViewerFactories()[0];
        // A pair in which one sequence is empty gets no viewer.
        assertNull(factory.createViewer(new AnnotatedPluginDocument[]{sequence("a", FIRST), sequence("empty", "")}));
    }
}
