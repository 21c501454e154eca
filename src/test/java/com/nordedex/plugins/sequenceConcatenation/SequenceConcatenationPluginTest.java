/*
 * Tests the plugin's first document operation, which joins the selected documents end to end into
 * one result. Each test builds documents in memory and runs the operation through a helper with
 * its default options and no progress reporting. Two plain sequences become one sequence named
 * "Concatenated sequences". Two alignments are joined row by row. A nucleotide alignment paired
 * with a protein alignment is refused with a DocumentOperationException.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SequenceConcatenationPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static List<AnnotatedPluginDocument> concatenate(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        DocumentOperation operation = new SequenceConcatenationPlugin().getDocumentOperations()[0];
        // getOptions receives the same array that performOperation later gets, so the options are
        // built for exactly the documents being joined.
        return operation.performOperation(documents, ProgressListener.EMPTY, operation.getOptions(documents));
    }

    /**
     * Builds a two-row nucleotide alignment from the given row strings. Every alignment made here
     * uses the same row names x and y, so only the residues differ between inputs.
     */
    private static AnnotatedPluginDocument alignment(String name, String first, String second) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(name,
                new DefaultNucleotideSequence("x", first), new DefaultNucleotideSequence("y", second)));
    }

    @Test
    public void sequencesAreJoinedInOrder() throws Exception {
        List<AnnotatedPluginDocument> results = concatenate(
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("one", "AAAA")),
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("two", "CCGG")));
        assertEquals(1, results.size());
        // The cast holds only because joining plain sequences yields a single SequenceDocument; an
        // alignment result would make it throw ClassCastException.
        SequenceDocument joined = (SequenceDocument) results.get(0).getDocument();
        assertEquals("AAAACCGG", joined.getSequenceString());
        assertEquals("Concatenated sequences", results.get(0).getName());
    }

    @Test
    public void alignmentsAreJoinedRowByRow() throws Exception {
        // Row 0 is "AC-T" from a followed by "GG" from b, giving "AC-TGG". Row 1 is "ACGT" then
        // "G-", giving "ACGTG-", so gaps are carried over unchanged and rows keep their order.
        List<AnnotatedPluginDocument> results = concatenate(alignment("a", "AC-T", "ACGT"), alignment("b", "GG", "G-"));
        assertEquals(1, results.size());
        SequenceAlignmentDocument joined = (SequenceAlignmentDocument) results.get(0).getDocument();
        assertEquals(2, joined.getNumberOfSequences());
        assertEquals("AC-TGG", joined.getSequence(0).getSequenceString());
        assertEquals("ACGTG-", joined.getSequence(1).getSequenceString());
    }

    @Test
    public void alignmentsOfDifferentTypesAreRefused() throws Exception {
        // Both rows are amino acids, so this alignment's type differs from the nucleotide
        // alignment it is joined with.
        AnnotatedPluginDocument protein = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("p",
                new DefaultAminoAcidSequence("x", "MKV"), new DefaultAminoAcidSequence("y", "MKL")));
        try {
            concatenate(alignment("a", "ACGT", "ACGT"), protein);
            fail("expected a DocumentOperationException");
        } catch (DocumentOperationException e) {
            // The exact message text is compared, so rewording it in the plugin breaks this test.
            assertEquals("These alignments cannot be concatenated because they are of different types", e.getMessage());
        }
    }
}
