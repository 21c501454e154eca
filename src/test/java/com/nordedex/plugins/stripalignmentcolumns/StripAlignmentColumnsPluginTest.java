/*
 * Runs the strip-alignment-columns operation on one fixed three-sequence alignment with each value
 * of its "whatToStrip" option. strip builds the alignment, sets the option, runs the plugin's
 * first operation and expects exactly one result document. The tests check the columns kept under
 * two settings and the error raised when no column matches.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class StripAlignmentColumnsPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Columns of the alignment (s0 ACGTA, s1 ACTTA, s2 GCTAA): column 0 is A/A/G, an A-G
     * transition; columns 1 and 4 are identical (C and A); column 2 is G/T/T and column 3 is
     * T/T/A, both transversions.
     */
    private static SequenceAlignmentDocument strip(String whatToStrip) throws DocumentOperationException {
        DocumentOperation operation = new StripAlignmentColumnsPlugin().getDocumentOperations()[0];
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("aln",
                new DefaultNucleotideSequence("s0", "ACGTA"), new DefaultNucleotideSequence("s1", "ACTTA"), new DefaultNucleotideSequence("s2", "GCTAA")))};
        Options options = operation.getOptions(documents);
        // Options come from the operation itself for these documents, and only this one value is
        // changed from its default.
        options.setStringValue("whatToStrip", whatToStrip);
        List<AnnotatedPluginDocument> results = operation.performOperation(documents, ProgressListener.EMPTY, options);
        assertEquals(1, results.size());
        return (SequenceAlignmentDocument) results.get(0).getDocument();
    }

    @Test
    public void identicalColumnsAreStripped() throws Exception {
        // Stripping the identical columns 1 and 4 leaves columns 0, 2 and 3, so s0 becomes A,G,T
        // and s2 becomes G,T,A.
        SequenceAlignmentDocument stripped = strip("noDisagreements");
        // " (stripped)" is expected to be added to the alignment name and to each sequence name.
        assertEquals("aln (stripped)", stripped.getName());
        assertEquals("s0 (stripped)", stripped.getSequence(0).getName());
        assertEquals("AGT", stripped.getSequence(0).getSequenceString());
        assertEquals("GTA", stripped.getSequence(2).getSequenceString());
    }

    @Test
    public void transitionColumnsAreStrippedToo() throws Exception {
        // This setting also removes the A/G column 0, leaving only the transversion columns 2 and
        // 3: G,T for s0 and T,A for s2.
        SequenceAlignmentDocument stripped = strip("transitionsOnly");
        assertEquals("GT", stripped.getSequence(0).getSequenceString());
        assertEquals("TA", stripped.getSequence(2).getSequenceString());
    }

    @Test
    public void nothingToStripIsAnError() throws Exception {
        try {
            // None of the five columns contains a gap, so this setting finds nothing to strip and
            // the operation must throw.
            strip("gapsOnly");
            fail("expected a DocumentOperationException");
        } catch (DocumentOperationException e) {
            assertEquals("Alignment had no columns containing only gaps.", e.getMessage());
        }
    }
}
