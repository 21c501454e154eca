/*
 * Tests the sequence logo graph from the plugin's first sequence graph factory. A helper creates a
 * residue-based graph for an alphabet and feeds it aligned rows. The tests check averageBits, a
 * column's information content as a fraction of the alphabet's maximum bits, and the letters drawn
 * for one column. The letters are captured by a proxy graphics object that records each
 * drawStringWithinBounds call. With its second argument false, the factory returns no graph.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SequenceLogoGraphPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static SequenceLogoGraph logo(SequenceDocument.Alphabet alphabet, String... rows) {
        SequenceGraphFactory factory = new SequenceLogoGraphPlugin().getSequenceGraphFactories()[0];
        // Passing true as the second argument is what makes the factory return a graph; the last
        // test shows false yields null.
        SequenceGraph graph = factory.createResidueBasedGraph(alphabet, true, false, false);
        graph.setResidues(Arrays.<CharSequence>asList(rows), null, false);
        return (SequenceLogoGraph) graph;
    }

    @Test
    public void columnHeightIsTheInformationContentOfTheColumn() {
        SequenceLogoGraph logo = logo(SequenceDocument.Alphabet.NUCLEOTIDE, "AAAA", "AAAC", "ACAG", "AC-T");
        assertEquals(1.0, logo.averageBits(0, 0, false), 1e-9);    // A A A A: 2 of 2 bits
        assertEquals(0.5, logo.averageBits(1, 1, false), 1e-9);    // A A C C: 1 bit
        assertEquals(0.75, logo.averageBits(2, 2, false), 1e-9);   // A A A -: 2 bits, 3 of 4 rows are residues
        assertEquals(0.75, logo.averageBits(0, 1, false), 1e-9);   // a range is the mean of its columns
        assertEquals(0.0, logo.averageBits(3, 3, false), 1e-9);    // A C G T: no information
        SequenceLogoGraph protein = logo(SequenceDocument.Alphabet.PROTEIN, "MK", "MR");
        assertEquals(1.0, protein.averageBits(0, 0, false), 1e-9);
        // Column 1 holds K and R, half each, which is 1 bit of entropy. Its information is
        // log2(20) - 1 out of log2(20) bits, about 3.32 / 4.32, or 0.769.
        assertEquals((Math.log(20) / Math.log(2) - 1) / (Math.log(20) / Math.log(2)), protein.averageBits(1, 1, false), 1e-9);
    }

    @Test
    public void oneColumnIsDrawnAsStackedLettersSizedByFrequency() {
        SequenceLogoGraph logo = logo(SequenceDocument.Alphabet.NUCLEOTIDE, "A", "A", "C", "C");
        final List<String> letters = new ArrayList<>();
        // The proxy records the drawn string with its third and fifth arguments as "letter@a+b";
        // every other graphics call is ignored and returns null.
        GeneiousGraphics2D g = (GeneiousGraphics2D) Proxy.newProxyInstance(GeneiousGraphics2D.class.getClassLoader(), new Class[]{GeneiousGraphics2D.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("drawStringWithinBounds")) {
                        letters.add(args[0] + "@" + args[2] + "+" + args[4]);
                    }
                    return null;
                });
        logo.draw(g, 0, 0, 0, 0, 10, 99, 10, 0, 0, 0, 0);
        // half the 100 pixels are used (1 of 2 bits), split evenly between A and C from the top
        assertEquals(Arrays.asList("A@50+25", "C@75+25"), letters);
    }

    @Test
    public void noLogoForSingleSequences() {
        SequenceGraphFactory factory = new SequenceLogoGraphPlugin().getSequenceGraphFactories()[0];
        assertNull(factory.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, false, false, false));
    }
}
