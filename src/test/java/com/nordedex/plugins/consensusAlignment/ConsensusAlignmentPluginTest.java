/*
 * Tests the consensus alignment operation, which joins whole alignments by aligning their
 * consensus sequences. consensusAlign runs the plugin's first operation with the aligner switched
 * to ClustalOperation by class name, and checks that the switch took effect before running. One
 * test joins two alignments and checks the order of the rows and the gaps inserted. The other
 * checks that an alignment with a column made only of gaps is refused with a fixed message.
 */
package com.nordedex.plugins.consensusAlignment;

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

/** Aligns with the ClustalW plugin (Debian package clustalw); the default MUSCLE aligner is for licensed users only. */
public class ConsensusAlignmentPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static AnnotatedPluginDocument alignment(String name, String first, String second) {
        // Rows are named after the alignment with suffixes 1 and 2, for example "a1" and "a2".
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(name,
                new DefaultNucleotideSequence(name + "1", first), new DefaultNucleotideSequence(name + "2", second)));
    }

    private static List<AnnotatedPluginDocument> consensusAlign(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        DocumentOperation operation = new ConsensusAlignmentPlugin().getDocumentOperations()[0];
        Options options = operation.getOptions(documents);
        options.setStringValue("sequence_operation", "com.nordedex.plugins.clustal.ClustalOperation");
        // Checks that the class name set above picked the ClustalW aligner before anything is run.
        assertEquals("ClustalW", ((ConsensusAlignmentOptions) options).getAlignmentOperation().getActionOptions().getName());
        return operation.performOperation(documents, ProgressListener.EMPTY, options);
    }

    @Test
    public void alignmentsAreJoinedThroughTheAlignmentOfTheirConsensuses() throws Exception {
        // Alignment a's consensus is 15 bases and b's is 13, the same pair of lengths the ClustalW
        // test aligns.
        List<AnnotatedPluginDocument> results = consensusAlign(alignment("a", "ACGTACGTTTGACCA", "ACGTACGTTTGACCA"), alignment("b", "ACGTACGTGACCA", "ACGTACGTGACCA"));
        assertEquals(1, results.size());
        SequenceAlignmentDocument aligned = (SequenceAlignmentDocument) results.get(0).getDocument();
        // The four rows keep their input order: a1 and a2, then b1 and b2, so index 3 is b2.
        assertEquals(4, aligned.getNumberOfSequences());
        assertEquals("a1", aligned.getSequence(0).getName());
        assertEquals("ACGTACGTTTGACCA", aligned.getSequence(0).getSequenceString());
        assertEquals("b2", aligned.getSequence(3).getName());
        // b2 gains the same two-column gap as its consensus, so its 13 bases fill the 15 columns
        // and are unchanged once the gaps are removed.
        assertEquals("ACGTACG--TGACCA", aligned.getSequence(3).getSequenceString());
    }

    @Test
    public void alignmentWithAnAllGapColumnIsRefused() throws Exception {
        try {
            // Column 3 of alignment a is '-' in both rows, which is the case being refused.
            consensusAlign(alignment("a", "ACG-TACGT", "ACG-TACGA"), alignment("b", "ACGTTCGT", "ACGTTCGA"));
            fail("expected a DocumentOperationException");
        } catch (DocumentOperationException e) {
            assertEquals("Profile alignment cannot be performed on this alignment because it contains a position which consists entirely of gaps", e.getMessage());
        }
    }
}
