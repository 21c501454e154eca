/*
 * Tests the plugin's first viewer, which shows one sequence or alignment as plain text in a text
 * area inside a scroll pane. A helper creates the viewer and returns the area's text. The tests
 * check the alignment layout (a line of stars above rows with padded names), the single-sequence
 * layout, and the factory's selection signatures, which accept one document but not two.
 */
package com.nordedex.plugins.sequenceTextViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SequenceTextViewerPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static String text(AnnotatedPluginDocument document) {
        DocumentViewerFactory factory = new SequenceTextViewerPlugin().getDocumentViewerFactories()[0];
        // The casts assume the component is a JScrollPane whose viewport view is a JTextArea; any
        // other layout makes the helper throw ClassCastException.
        JScrollPane pane = (JScrollPane) factory.createViewer(new AnnotatedPluginDocument[]{document}).getComponent();
        return ((JTextArea) pane.getViewport().getView()).getText();
    }

    @Test
    public void alignmentGetsAnIdentityLineAboveAlignedNames() {
        AnnotatedPluginDocument alignment = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("aln",
                new DefaultNucleotideSequence("one", "ACGTA"),
                new DefaultNucleotideSequence("two", "--GTC"),       // leading gaps do not break identity
                new DefaultNucleotideSequence("three", "ACCTA")));
        // Names are padded to the longest, "three", plus one space, so residues start at column 6.
        // Columns 0 and 1 get a star because the rows that have residues there agree (A and C).
        // Column 3 is T in every row. Column 2 (G, G, C) and column 4 (A, C, A) stay blank, so the
        // line ends in a space.
        assertEquals("      ** * \n" +
                     "one   ACGTA\n" +
                     "two   --GTC\n" +
                     "three ACCTA\n", text(alignment));
    }

    @Test
    public void singleSequenceIsNameAndResidues() {
        // A single sequence gets its name, one space and its residues, with no identity line.
        assertEquals("seq GATTACA\n", text(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq", "GATTACA"))));
    }

    @Test
    public void onlyOneSequenceOrAlignmentIsAccepted() {
        DocumentSelectionSignature[] signatures = new SequenceTextViewerPlugin().getDocumentViewerFactories()[0].getSelectionSignatures();
        AnnotatedPluginDocument a = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("a", "AC"));
        AnnotatedPluginDocument b = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("b", "AC"));
        // One sequence matches the signatures and two do not, so selecting several documents never
        // opens this viewer.
        assertTrue(DocumentSelectionSignature.matches(signatures, Arrays.asList(a)));
        assertFalse(DocumentSelectionSignature.matches(signatures, Arrays.asList(a, b)));
    }
}
