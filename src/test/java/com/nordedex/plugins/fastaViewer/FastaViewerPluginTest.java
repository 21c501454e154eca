/*
 * Tests the plugin's three FASTA text viewers, for alignments, nucleotides and proteins, each
 * picked by a constant index. `view` creates a viewer for the given documents, and `text` reads
 * the text area inside the scroll pane that the viewer returns. The tests check upper-casing and
 * 80-character wrapping, gaps kept in alignment rows, a null viewer for documents of the wrong
 * kind, and the message shown in place of an oversized sequence.
 */
package com.nordedex.plugins.fastaViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FastaViewerPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Indexes into `getDocumentViewerFactories`, so they must follow the plugin's order.
     */
    private static final int ALIGNMENT = 0, NUCLEOTIDE = 1, PROTEIN = 2;

    private static DocumentViewer view(int factory, AnnotatedPluginDocument... documents) {
        DocumentViewerFactory f = new FastaViewerPlugin().getDocumentViewerFactories()[factory];
        return f.createViewer(documents);
    }

    private static String text(DocumentViewer viewer) {
        // Assumes the component is a `JScrollPane` whose view is a `JTextArea`; a null viewer or
        // another layout makes this throw.
        return ((JTextArea) ((JScrollPane) viewer.getComponent()).getViewport().getView()).getText();
    }

    private static AnnotatedPluginDocument nucleotides(String name, String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, residues));
    }

    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void nucleotideSequencesAreShownUpperCaseInLinesOf80() {
        String text = text(view(NUCLEOTIDE, nucleotides("long", repeat('a', 160) + "cgtacgtacg"), nucleotides("short", "GATTACA")));
        // 170 residues wrap into lines of 80, 80 and 10. Every record starts with ">name", every
        // line ends in "\n", and lower case becomes upper case.
        assertEquals(">long\n" + repeat('A', 80) + "\n" + repeat('A', 80) + "\nCGTACGTACG\n>short\nGATTACA\n", text);
    }

    @Test
    public void alignmentRowsKeepTheirGaps() {
        AnnotatedPluginDocument alignment = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("aln",
                new DefaultNucleotideSequence("one", "AC-GT"), new DefaultNucleotideSequence("two", "ACTGT")));
        // Gap characters stay in place, and a 5-column row fits on one line.
        assertEquals(">one\nAC-GT\n>two\nACTGT\n", text(view(ALIGNMENT, alignment)));
    }

    @Test
    public void proteinViewListsProteins() {
        AnnotatedPluginDocument protein = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("prot", "mkvl"));
        assertEquals(">prot\nMKVL\n", text(view(PROTEIN, protein)));
    }

    @Test
    public void eachViewRefusesTheOtherKinds() {
        AnnotatedPluginDocument protein = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("prot", "MKVL"));
        // Each viewer returns null rather than an empty view when the document is of another kind.
        assertNull(view(NUCLEOTIDE, protein));
        assertNull(view(ALIGNMENT, protein));
        assertNull(view(PROTEIN, nucleotides("dna", "ACGT")));
    }

    @Test
    public void tooLongSequencesGetAMessageInstead() {
        String text = text(view(NUCLEOTIDE, nucleotides("huge", repeat('A', 10000001))));
        // The count 10,000,001 is reported with thousands separators in place of the sequence
        // text.
        assertTrue(text, text.startsWith("The sequence(s) are too big (10,000,001 characters)"));
    }
}
