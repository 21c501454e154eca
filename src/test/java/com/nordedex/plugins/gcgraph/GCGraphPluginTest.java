/*
 * Tests the GC-content graph of GCGraphPlugin. A helper builds the factory's nucleotide graph for
 * one sequence with a sliding window of 3 and a property callback with fixed answers. The tests
 * check the averaged GC fraction at chosen residues, where no value is given, and that the factory
 * declines other inputs.
 */
package com.nordedex.plugins.gcgraph;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GCGraphPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /** Properties of one sequence, circular or not. */
    private static SequenceGraph.SequencePropertyRetriever properties(final boolean circular) {
        // Only isCircularSequence depends on the argument; every other answer is a fixed value for
        // one untrimmed, non-reference sequence.
        return new SequenceGraph.SequencePropertyRetriever() {
            public String getSequenceName(int i) { return "s"; }
            public boolean isReferenceSequnece(int i) { return false; }
            public int getReferenceSequenceIndex() { return -1; }
            public boolean isTrimmed(int leafId, int residueIndex) { return false; }
            public int getLeadingTrimLength(int sequenceIndex) { return 0; }
            public int getTrailingTrimLength(int sequenceIndex) { return 0; }
            public ExtendedNucleotideGraph getNucleotideGraph(int sequenceIndex) { return null; }
            public EndGapsManager getEndGapsManager() { return null; }
            public SequenceCharSequence getSequenceCharSequence(int sequenceIndex) { return null; }
            public boolean isCircularSequence(int sequenceIndex) { return circular; }
        };
    }

    private static SequenceGraph graph(String residues, boolean circular) {
        SequenceGraphFactory factory = new GCGraphPlugin().getSequenceGraphFactories()[0];
        SequenceGraph graph = factory.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, false, false, false);
        // The callback is attached before the window size and residues are set.
        graph.setPropertyRetrievalCallback(properties(circular));
        // A window of 3 averages each residue with its two neighbours.
        graph.getOptions().setValue("slidingWindowSize", 3);
        // A single sequence, in a list of one.
        graph.setResidues(Collections.<CharSequence>singletonList(residues), null, false);
        return graph;
    }

    @Test
    public void gcFractionIsAveragedOverTheSlidingWindow() {
        SequenceGraph graph = graph("AAGGGATSKA", false);
        // Indices are 0-based in A0 A1 G2 G3 G4 A5 T6 S7 K8 A9, and the value at 3 averages
        // residues 2 to 4.
        assertEquals(1.0, graph.getValue(3), 1e-9);        // G G G
        assertEquals(1.0 / 3, graph.getValue(5), 1e-9);    // G A T
        // (0 + 1 + 0.5) / 3 = 0.5, since the ambiguity code S counts as fully GC and K as half.
        assertEquals(0.5, graph.getValue(7), 1e-9);        // T S K: S counts fully, K half
        assertNull(graph.getValue(0));                     // window runs off the start
        // The window at 8 spans residues 7 to 9, all inside the sequence, yet the graph still
        // gives no value there.
        assertNull(graph.getValue(8));                     // window touches the last residues
    }

    @Test
    public void noGraphForAlignmentsOrProteins() {
        SequenceGraphFactory factory = new GCGraphPlugin().getSequenceGraphFactories()[0];
        // With the first boolean flag set, or with a protein alphabet, the factory returns no
        // graph at all.
        assertNull(factory.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false));
        assertNull(factory.createResidueBasedGraph(SequenceDocument.Alphabet.PROTEIN, false, false, false));
    }
}
