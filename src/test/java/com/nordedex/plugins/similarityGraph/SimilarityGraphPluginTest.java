/*
 * Tests the identity graphs from the similarity graph plugin: factory index 1 for nucleotides and
 * index 0 for proteins. A helper draws a column range through a proxy graphics object. The proxy
 * keeps the first filled rectangle and the colour set before it, and turns the rectangle's y into
 * a height fraction of a 100 pixel area. The tests check that fraction and colour for identical,
 * partly identical and all-different columns. They also check that the protein factory returns no
 * graph for nucleotides, or when its second argument is false.
 */
package com.nordedex.plugins.similarityGraph;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SimilarityGraphPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /** Draws columns first..last into a 100 pixel high area; returns the bar height as a fraction and its colour. */
    private static Object[] bar(SequenceGraph graph, int first, int last) {
        final Object[] bar = new Object[2];
        final Color[] colour = new Color[1];
        GeneiousGraphics2D g = (GeneiousGraphics2D) Proxy.newProxyInstance(GeneiousGraphics2D.class.getClassLoader(), new Class[]{GeneiousGraphics2D.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setColor")) {
                        colour[0] = (Color) args[0];
                    } else if (method.getName().equals("fillRect") && bar[0] == null) {
                        // Only the first fillRect is kept. Its y is taken as the top of a bar
                        // whose bottom sits at 100, so y 0 gives 1.0 and y 100 gives 0.0.
                        bar[0] = (100 - (Integer) args[1]) / 100.0;
                        // The colour is whatever setColor last received before this fillRect, so a
                        // bar drawn without setting a colour first records null.
                        bar[1] = colour[0];
                    }
                    return null;
                });
        graph.draw(g, first, last, 10, 0, 20, 100, 5, 0, 0, 0, 0);
        return bar;
    }

    @Test
    public void identityOfEachColumnIsShownAsBarAndColour() {
        SequenceGraphFactory nucleotides = new SimilarityGraphPlugin().getSequenceGraphFactories()[1];
        SequenceGraph graph = nucleotides.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false);
        graph.setResidues(Arrays.<CharSequence>asList("AAAA", "AAAC", "AAGG"), null, false);

        Object[] identical = bar(graph, 0, 0);
        // Column 0 is A in all three rows, so every pair is identical: full height in darkened
        // green.
        assertEquals(1.0, (Double) identical[0], 0.01);
        assertEquals(Color.GREEN.darker(), identical[1]);
        Object[] oneOfThreePairs = bar(graph, 2, 2);   // A A G: one identical pair of three
        assertEquals(1.0 / 3, (Double) oneOfThreePairs[0], 0.01);
        // One identical pair in three gives a third of the height, drawn in darkened yellow.
        assertEquals(new Color(255, 255, 0).darker(), oneOfThreePairs[1]);
        Object[] allDifferent = bar(graph, 3, 3);      // A C G
        // Column 3 has no identical pair, so the bar has zero height and plain red.
        assertEquals(Color.RED, allDifferent[1]);
        assertEquals(0.0, (Double) allDifferent[0], 0.01);
    }

    @Test
    public void proteinIdentityGraphOnlyForProteinAlignments() {
        SequenceGraphFactory[] factories = new SimilarityGraphPlugin().getSequenceGraphFactories();
        assertNull(factories[0].createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false));
        assertNull(factories[0].createResidueBasedGraph(SequenceDocument.Alphabet.PROTEIN, false, false, false));
        SequenceGraph protein = factories[0].createResidueBasedGraph(SequenceDocument.Alphabet.PROTEIN, true, false, false);
        protein.setResidues(Arrays.<CharSequence>asList("MK", "MR"), null, false);
        // Column 0 pairs M with M and is fully identical; column 1 pairs K with R and scores 0.
        assertEquals(1.0, (Double) bar(protein, 0, 0)[0], 0.01);
        assertEquals(0.0, (Double) bar(protein, 1, 1)[0], 0.01);
    }
}
