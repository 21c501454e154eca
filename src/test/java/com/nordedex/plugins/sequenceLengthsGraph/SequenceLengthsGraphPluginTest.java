/*
 * Tests three viewers from the lengths graph plugin, picked by index into its factory array:
 * nucleotide lengths, protein lengths and insert sizes of mated reads. The length viewers are
 * checked through their package-visible lengthFrequencies map (length to number of sequences) and
 * sequenceCount, compared with maps built by a small helper. The insert size test builds a contig
 * with mate pairs and paints the viewer into an off-screen image. It then waits for the graph
 * panel to appear, reading the panel's private title by reflection and its bars through tooltips.
 * The last test checks that a plain, non-contig alignment gets no viewer from the nucleotide or
 * the paired factory.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SequenceLengthsGraphPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Indices into the plugin's viewer factory array; every test here depends on that order.
     */
    private static final int NUCLEOTIDE = 0, PROTEIN = 1, PAIRED = 2;

    private static DocumentViewerFactory factory(int index) {
        return new SequenceLengthsGraphPlugin().getDocumentViewerFactories()[index];
    }

    /**
     * Arguments alternate length and count, so counts(4, 2, 7, 1) maps length 4 to 2 sequences and
     * length 7 to 1. They must come in pairs: an odd count makes the loop read past the end and
     * throw ArrayIndexOutOfBoundsException.
     */
    private static Map<Integer, Integer> counts(Object... lengthsAndCounts) {
        Map<Integer, Integer> counts = new TreeMap<>();
        for (int i = 0; i < lengthsAndCounts.length; i += 2) {
            counts.put((Integer) lengthsAndCounts[i], (Integer) lengthsAndCounts[i + 1]);
        }
        return counts;
    }

    @Test
    public void nucleotideLengthsAreCountedPerLength() {
        SequenceLengthsGraphViewer viewer = (SequenceLengthsGraphViewer) factory(NUCLEOTIDE).createViewer(new AnnotatedPluginDocument[]{
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("a", "ACGT")),
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("b", "TTGA")),
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("c", "GATTACA"))});
        // ACGT and TTGA both have length 4 and GATTACA has 7, giving {4=2, 7=1} over 3 sequences.
        assertEquals(counts(4, 2, 7, 1), viewer.lengthFrequencies);
        assertEquals(3, viewer.sequenceCount);
        assertTrue(viewer.getComponent() instanceof ContiguousBarGraphPanel);
    }

    @Test
    public void contigReadsAreMeasuredWithoutGapsOrReference() {
        // Row 0 is marked as the reference below, so its length 10 must not be counted. r1
        // "ACG-ACG---" and r2 "----ACGTAC" each hold 6 residues once gaps are dropped, giving
        // {6=2}.
        DefaultAlignmentDocument contig = new DefaultAlignmentDocument("contig",
                new DefaultNucleotideSequence("reference", "ACGTACGTAC"),
                new DefaultNucleotideSequence("r1", "ACG-ACG---"),
                new DefaultNucleotideSequence("r2", "----ACGTAC"));
        contig.setContig(true);
        contig.setContigReferenceSequenceIndex(0);
        SequenceLengthsGraphViewer viewer = (SequenceLengthsGraphViewer) factory(NUCLEOTIDE).createViewer(new AnnotatedPluginDocument[]{
                DocumentUtilities.createAnnotatedPluginDocument(contig)});
        assertEquals(counts(6, 2), viewer.lengthFrequencies);
    }

    @Test
    public void proteinLengthsAreCounted() {
        SequenceLengthsGraphViewer viewer = (SequenceLengthsGraphViewer) factory(PROTEIN).createViewer(new AnnotatedPluginDocument[]{
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("p", "MKV")),
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("q", "MKVLA"))});
        // MKV has 3 residues and MKVLA has 5, one sequence each.
        assertEquals(counts(3, 1, 5, 1), viewer.lengthFrequencies);
    }

    private static String gaps(int count) {
        // A new char array is filled with '\0', so replacing that character gives a string of
        // count dashes.
        return new String(new char[count]).replace('\0', '-');
    }

    @Test
    public void insertSizesOfMatedReadsAreGraphed() throws Exception {
        String reference = new String(new char[200]).replace('\0', 'A');   // long enough that no pair looks wrapped round the origin
        DefaultAlignmentDocument contig = new DefaultAlignmentDocument("contig",
                new DefaultNucleotideSequence("reference", reference),
                new DefaultNucleotideSequence("p1a", "AAAAA" + gaps(195)),
                new DefaultNucleotideSequence("p1b", gaps(25) + "AAAAA" + gaps(170)),       // pair spans 0..30
                new DefaultNucleotideSequence("p2a", gaps(5) + "AAAAA" + gaps(190)),
                new DefaultNucleotideSequence("p2b", gaps(30) + "AAAAAA" + gaps(164)),       // pair spans 5..36
                new DefaultNucleotideSequence("p3a", gaps(10) + "AAAAA" + gaps(185)),
                new DefaultNucleotideSequence("p3b", gaps(20) + "AAAAA" + gaps(175)));
        contig.setContig(true);
        contig.setContigReferenceSequenceIndex(0);
        // Row indices count the reference as row 0, so 1 and 2 are p1a and p1b, 3 and 4 are the
        // second pair, and 5 and 6 the third.
        contig.setMates(1, 2, 30);
        contig.setMates(3, 4, 30);
        contig.setMates(5, 6, 30);
        contig.setMates(6, 5, 30);   // both reads of the third pair now point the same way
        DocumentViewer viewer = factory(PAIRED).createViewer(new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(contig)});
        // The first of the viewer's other actions starts disabled and is checked again at the end,
        // once the graph panel exists.
        GeneiousAction extract = viewer.getActionProvider().getOtherActions().get(0);
        assertFalse(extract.isEnabled());

        JComponent component = viewer.getComponent();
        // The component gets a size and is painted straight into an image's Graphics, with double
        // buffering off. The graph panel is not there at once; the loop below waits for it.
        component.setSize(600, 400);
        component.setDoubleBuffered(false);
        component.paint(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
        ContiguousBarGraphPanel graph = null;
        // Polls up to 100 times, 50 ms apart, so about five seconds. The empty invokeAndWait
        // flushes pending event-thread work so that a panel added there becomes visible. If it
        // never appears, graph stays null and the reflection read below fails.
        for (int wait = 0; wait < 100 && graph == null; wait++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
            if (component.getComponentCount() > 0 && component.getComponent(0) instanceof ContiguousBarGraphPanel) {
                graph = (ContiguousBarGraphPanel) component.getComponent(0);
            }
        }
        // title is a private field of the panel, so it is read by reflection rather than through a
        // getter.
        Field title = ContiguousBarGraphPanel.class.getDeclaredField("title");
        title.setAccessible(true);
        // The first two pairs span 30 and 31 columns. The third pair is left out as wrongly
        // orientated, so only 2 pairs are counted.
        assertEquals("Insert sizes for 2 pairs with mean distance 30 (excluding 1 incorrectly orientated pair)", title.get(graph));
        graph.setSize(600, 400);
        Set<String> bars = new TreeSet<>();
        // Moves a pointer across every x at mid-height and keeps each distinct tooltip. A bar
        // wider than one pixel is therefore recorded once, and the TreeSet orders the results for
        // comparison.
        for (int x = 0; x < 600; x++) {
            String tip = graph.getToolTipText(new MouseEvent(graph, MouseEvent.MOUSE_MOVED, 0, 0, x, 200, 0, false));
            if (tip != null) {
                bars.add(tip);
            }
        }
        // One bar per counted pair: insert size 30 from the first pair and 31 from the second,
        // each with a count of 1.
        assertEquals(new TreeSet<>(Arrays.asList("Insert size 30: 1", "Insert size 31: 1")), bars);
        assertTrue(extract.isEnabled());
    }

    @Test
    public void plainAlignmentsGetNoLengthsOrInsertSizeViewer() {
        AnnotatedPluginDocument alignment = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("aln",
                new DefaultNucleotideSequence("x", "ACGT"), new DefaultNucleotideSequence("y", "AC-T")));
        // The alignment is never marked as a contig, so the nucleotide lengths factory refuses it.
        assertNull(factory(NUCLEOTIDE).createViewer(new AnnotatedPluginDocument[]{alignment}));
        assertNull(factory(PAIRED).createViewer(new AnnotatedPluginDocument[]{alignment}));   // no paired reads
    }
}
