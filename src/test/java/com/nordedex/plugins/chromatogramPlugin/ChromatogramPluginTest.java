/*
 * Tests the chromatogram sequence graph by drawing into a recording proxy instead of a screen. The
 * graph helper takes the plugin's first graph factory, creates a residue-based nucleotide graph
 * and gives it one sequence with its trace. The draw helper replays a draw call and records only
 * the light blue quality bars and the trace polylines. The tests check bar heights against
 * quality, trace scaling with one outlying peak, and that the factory accepts only one sequence
 * per graph.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ChromatogramPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static SequenceGraph graph(String residues, NucleotideGraph trace) {
        SequenceGraphFactory factory = new ChromatogramPlugin().getSequenceGraphFactories()[0];
        // With these flags the factory returns a graph; changing the second argument to true makes
        // it return null, as oneGraphPerSequence checks.
        SequenceGraph graph = factory.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, false, true, false);
        graph.setResidues(Collections.<CharSequence>singletonList(residues), Collections.singletonList(trace), false);
        return graph;
    }

    /** Records what a draw of residues first..last, 10 pixels each, into a 100 pixel high area paints. */
    private static List<String> draw(SequenceGraph graph, int first, int last) {
        final List<String> painted = new ArrayList<>();
        // A one-element array lets the lambda keep the current colour, because captured locals
        // must be effectively final.
        final Color[] colour = new Color[1];
        GeneiousGraphics2D g = (GeneiousGraphics2D) Proxy.newProxyInstance(GeneiousGraphics2D.class.getClassLoader(), new Class[]{GeneiousGraphics2D.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setColor")) {
                        colour[0] = (Color) args[0];
                    } else if (method.getName().equals("fillRect") && new Color(231, 249, 255).equals(colour[0])) {
                        painted.add("bar " + args[0] + "," + args[1]);
                    } else if (method.getName().equals("drawPolyLine")) {
                        int[] ys = (int[]) args[1];
                        // The polyline call passes its x array, y array and point count; only the
                        // first count y values are kept, because the array can be longer.
                        painted.add("trace " + Arrays.toString(Arrays.copyOf(ys, (Integer) args[2])));
                    }
                    // Returning null suits void methods, but a proxied method with a primitive
                    // return type would throw NullPointerException on unboxing.
                    return null;
                });
        // For residues 0 to 3 the width argument is 4 * 10 - 1 = 39, the last pixel of four
        // 10-pixel residues.
        graph.draw(g, first, last, 0, 0, (last - first + 1) * 10 - 1, 100, 10, 0, 0, 0, 0);
        return painted;
    }

    @Test
    public void qualityBarsRiseWithQuality() {
        // In 100 pixels, quality 30 is half of 60 and tops at y 50, and quality 0 at y 100; each
        // bar's x is 10 times its residue index.
        NucleotideGraph qualitiesOnly = DefaultNucleotideGraph.createNucleotideGraph(null, null, new int[]{60, 30, 0, 90}, 4, 0);
        // full height at quality 60 and above
        assertEquals(Arrays.asList("bar 0,0", "bar 10,50", "bar 20,100", "bar 30,0"), draw(graph("ACGT", qualitiesOnly), 0, 3));
    }

    @Test
    public void tracesAreScaledToThreeStandardDeviationsAboveTheMeanPeak() {
        // Twenty A-channel samples of 1000, one per residue through positions[i] = i, with sample
        // 10 then raised to 2000.
        int[] a = new int[20];
        int[] positions = new int[20];
        for (int i = 0; i < 20; i++) {
            a[i] = 1000;
            positions[i] = i;
        }
        a[10] = 2000;
        NucleotideGraph trace = DefaultNucleotideGraph.createNucleotideGraph(new int[][]{a, null, null, null}, positions, null, 20, 20);
        SequenceGraph graph = graph("AAAAAAAAAAAAAAAAAAAA", trace);
        // Hiding the C, G and T channels leaves only the A trace, so exactly one polyline is
        // drawn.
        graph.getOptions().setValue("c", false);
        graph.getOptions().setValue("g", false);
        graph.getOptions().setValue("t", false);
        List<String> painted = draw(graph, 0, 19);
        // The mean is 21000 / 20 = 1050, and 223.6 is the root of 950000 / 19, a deviation over n
        // - 1; each 1000 peak then plots at 100 - 100 * 1000 / 1720, about 42.
        assertEquals(1, painted.size());
        // peaks of 1000 against a scale of 1050 + 3 * 223.6 = 1720; the 2000 peak is cut at the top
        assertEquals("trace [42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 0, 42, 42, 42, 42, 42, 42, 42, 42, 42]", painted.get(0));
    }

    @Test
    public void oneGraphPerSequence() {
        SequenceGraphFactory factory = new ChromatogramPlugin().getSequenceGraphFactories()[0];
        // With the second argument true the factory gives no graph at all.
        assertNull(factory.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, true, true, false));
        SequenceGraph graph = factory.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, false, true, false);
        try {
            // Two sequences with two graphs are refused, and the message reports both counts.
            graph.setResidues(Arrays.<CharSequence>asList("AC", "AC"), Arrays.<NucleotideGraph>asList(null, null), true);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Expected one sequence & graph, but got 2, 2", e.getMessage());
        }
    }
}
