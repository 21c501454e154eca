/*
 * Checks the protein graphs from ProteinGraphsPlugin by drawing them into a proxy
 * GeneiousGraphics2D that records calls instead of painting. bar keeps the latest colour passed to
 * setColor. At the first fillRect it turns that call's y into a height fraction of the 100-pixel
 * area and pairs it with the colour. graph builds a factory's residue graph and feeds it the rows.
 * The tests use factories 0 and 2 for single sequences and 1 and 3 for alignments, and check
 * averaged heights, the gap rule and which inputs get no graph.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ProteinGraphsPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /** Draws residues first..last into a 100 pixel high area and returns the bar height as a fraction, and its colour. */
    private static Object[] bar(SequenceGraph graph, int first, int last) {
        final Object[] bar = new Object[2];
        final Color[] colour = new Color[1];
        GeneiousGraphics2D g = (GeneiousGraphics2D) Proxy.newProxyInstance(GeneiousGraphics2D.class.getClassLoader(), new Class[]{GeneiousGraphics2D.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setColor")) {
                        colour[0] = (Color) args[0];
                    } else if (method.getName().equals("fillRect") && bar[0] == null) {
                        // A bar drawn from y 0 fills the area, giving 1.0; one drawn from y 50
                        // gives 0.5. Later fillRect calls are ignored because bar[0] is already
                        // set.
                        bar[0] = (100 - (Integer) args[1]) / 100.0;
                        bar[1] = colour[0];
                    }
                    return null;
                });
        graph.draw(g, first, last, 10, 0, 20, 100, 5, 0, 0, 0, 0);
        return bar;
    }

    private static SequenceGraph graph(int factory, boolean alignment, String... rows) {
        SequenceGraphFactory f = new ProteinGraphsPlugin().getSequenceGraphFactories()[factory];
        SequenceGraph graph = f.createResidueBasedGraph(SequenceDocument.Alphabet.PROTEIN, alignment, false, false);
        // The rows are passed as one list, one string per sequence, so alignment graphs see one
        // entry per row.
        graph.setResidues(Arrays.<CharSequence>asList(rows), null, false);
        return graph;
    }

    @Test
    public void singleSequenceGraphsAverageHydrophobicityAndPiOverTheWindow() {
        SequenceGraph hydrophobicity = graph(0, false, "IIRR");
        assertEquals(1.0, (Double) bar(hydrophobicity, 0, 1)[0], 0.01);   // isoleucine is the most hydrophobic
        assertEquals(0.5, (Double) bar(hydrophobicity, 0, 3)[0], 0.01);
        assertEquals(new Color(127, 127, 127), bar(hydrophobicity, 0, 3)[1]);
        SequenceGraph pi = graph(2, false, "DDRR");
        assertEquals(1.0, (Double) bar(pi, 2, 3)[0], 0.01);               // arginine has the highest PI
        // Residues 1..2 are D and R; with R at the top, their mean of 0.5 puts D at the bottom.
        assertEquals(0.5, (Double) bar(pi, 1, 2)[0], 0.01);
    }

    @Test
    public void alignmentGraphsAverageEachColumnOverTheSequences() {
        SequenceGraph meanHydrophobicity = graph(1, true, "IR", "II", "I-");
        assertEquals(1.0, (Double) bar(meanHydrophobicity, 0, 0)[0], 0.01);
        assertEquals(0.5, (Double) bar(meanHydrophobicity, 1, 1)[0], 0.01);   // the gap is not scored
        SequenceGraph meanPi = graph(3, true, "DR", "RR");
        assertEquals(0.5, (Double) bar(meanPi, 0, 0)[0], 0.01);
        // Column 0 (D, R) averages 0.5 and column 1 (R, R) 1.0, so the window over both gives
        // 0.75.
        assertEquals(0.75, (Double) bar(meanPi, 0, 1)[0], 0.01);
    }

    @Test
    public void noGraphsForNucleotidesOrForTheWrongKindOfDocument() {
        SequenceGraphFactory[] factories = new ProteinGraphsPlugin().getSequenceGraphFactories();
        for (SequenceGraphFactory factory : factories) {
            assertNull(factory.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, false, false, false));
        }
        // The single-sequence factory gives no graph for an alignment, and the alignment factory
        // gives none for a single sequence.
        assertNull(factories[0].createResidueBasedGraph(SequenceDocument.Alphabet.PROTEIN, true, false, false));
        assertNull(factories[1].createResidueBasedGraph(SequenceDocument.Alphabet.PROTEIN, false, false, false));
    }
}
