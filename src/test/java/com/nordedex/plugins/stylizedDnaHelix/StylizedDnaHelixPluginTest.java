/*
 * Checks the stylised helix graph from the plugin's first sequence graph factory by drawing it
 * onto a proxy GeneiousGraphics2D that records colours instead of pixels. beadColours turns
 * animation off, sets the residues, draws, and returns the colour families of the beads that were
 * painted, which tells a test whether each base's partner was drawn too. Other tests check that
 * narrow residues draw nothing and that the factory refuses proteins and, with its first flag set,
 * alignments.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StylizedDnaHelixPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /** Base colour families: red (A), green (T), blue (C), yellow (G). */
    private static Set<String> beadColours(String residues, double residueWidth) {
        SequenceGraphFactory factory = new StylizedDnaHelixPlugin().getSequenceGraphFactories()[0];
        // The three false flags ask for a plain nucleotide graph; the last test shows that setting
        // the first flag makes the factory return null.
        SequenceGraph helix = factory.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, false, false, false);
        // Turns off the "animated" option, so a single draw call can be checked.
        helix.getOptions().setValue("animated", false);
        helix.setResidues(java.util.Collections.<CharSequence>singletonList(residues), null, false);
        final Set<String> families = new HashSet<>();
        final Color[] colour = new Color[1];
        // Only setColor and fillOval are handled; every other call, on any method, returns null
        // and does nothing.
        GeneiousGraphics2D g = (GeneiousGraphics2D) Proxy.newProxyInstance(GeneiousGraphics2D.class.getClassLoader(), new Class[]{GeneiousGraphics2D.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setColor")) {
                        // The last colour set stands for the colour of every shape filled after
                        // it.
                        colour[0] = (Color) args[0];
                    } else if (method.getName().equals("fillOval") && (Integer) args[2] == 5) {
                        // the 5 pixel oval of a large bead is painted in the bead's own (shaded) colour
                        Color c = colour[0];
                        // Classified in this order: any blue means blue (C), red with green means
                        // yellow (G), red alone means red (A), anything else green (T).
                        families.add(c.getBlue() > 0 ? "blue" : c.getRed() > 0 && c.getGreen() > 0 ? "yellow" : c.getRed() > 0 ? "red" : "green");
                    }
                    return null;
                });
        // The drawing area spans the residue count times the width, minus one, so four residues at
        // 10 pixels give x from 0 to 39, with height 60.
        helix.draw(g, 0, residues.length() - 1, 0, 0, (int) (residues.length() * residueWidth) - 1, 60, residueWidth, 0, 0, 0, 0);
        return families;
    }

    @Test
    public void eachBaseIsDrawnWithItsPartnerOnTheOtherStrand() {
        // A single base type yields two colour families because its partner is drawn as well: A
        // with T, and C with G.
        assertEquals(Set.of("red", "green"), beadColours("AAAA", 10));
        assertEquals(Set.of("blue", "yellow"), beadColours("CCCC", 10));
        assertEquals(Set.of("red", "green"), beadColours("UUUU", 10));   // RNA pairs like DNA
    }

    @Test
    public void nothingIsDrawnWhenResiduesAreTooNarrow() {
        // At 5 pixels per residue the test expects no 5-pixel bead at all.
        assertTrue(beadColours("ACGT", 5).isEmpty());
    }

    @Test
    public void noHelixForProteinsOrAlignments() {
        SequenceGraphFactory factory = new StylizedDnaHelixPlugin().getSequenceGraphFactories()[0];
        // No graph is made for protein sequences, and none for nucleotides when the first flag is
        // set.
        assertNull(factory.createResidueBasedGraph(SequenceDocument.Alphabet.PROTEIN, false, false, false));
        assertNull(factory.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false));
    }
}
