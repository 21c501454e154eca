/*
 * Builds small gapped alignments from row strings and checks ProfileAlignmentPlugin's first
 * operation. One test calls ProfileAlignmentOperation.alignProfiles directly on a two-row and a
 * one-row alignment. It checks that the merged rows keep their names, order and residues and share
 * one length. The other runs the operation through performOperation and expects a refusal unless
 * the runtime has a pro licence.
 */
package com.nordedex.plugins.profileAlignment;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Profile-aligns a two-row alignment with a one-row alignment, and checks the operation's licence refusal. */
public class ProfileAlignmentPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Each row becomes a nucleotide sequence named name plus its 1-based index, so alignment("a",
     * two rows) yields a1 and a2; the same gapped strings are also passed as the alignment's rows.
     */
    private static DefaultAlignmentDocument alignment(String name, String... rows) {
        SequenceDocument[] sequences = new SequenceDocument[rows.length];
        for (int i = 0; i < rows.length; i++) {
            sequences[i] = new DefaultNucleotideSequence(name + (i + 1), rows[i]);
        }
        return new DefaultAlignmentDocument(sequences, rows, "", 0.0, name, ProgressListener.EMPTY);
    }

    private static DocumentOperation operation() {
        return new ProfileAlignmentPlugin().getDocumentOperations()[0];
    }

    @Test
    public void profilesOfTwoAlignmentsAreMerged() throws Exception {
        // The first alignment has 15 columns with one gap in a2; the second has a single
        // 13-residue row.
        DefaultAlignmentDocument first = alignment("a", "ACGTACGTTTGACCA", "ACGTACG-TTGACCA");
        DefaultAlignmentDocument second = alignment("b", "ACGTACGTGACCA");
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(first), DocumentUtilities.createAnnotatedPluginDocument(second)};
        GeneiousAlignmentOptions options = (GeneiousAlignmentOptions) operation().getOptions(documents);

        DefaultAlignmentDocument result = ProfileAlignmentOperation.alignProfiles(first, second, ProgressListener.EMPTY, options, "merged");

        assertNotNull(result);
        assertEquals(3, result.getNumberOfSequences());
        String[] names = {"a1", "a2", "b1"};
        String[] residues = {"ACGTACGTTTGACCA", "ACGTACGTTGACCA", "ACGTACGTGACCA"};
        int length = result.getSequence(0).getSequenceString().length();
        // With a1 holding 15 residues and no gaps, every merged row must be at least 15 columns
        // long.
        assertTrue(length >= 15);
        for (int i = 0; i < 3; i++) {
            String row = result.getSequence(i).getSequenceString();
            assertEquals(names[i], result.getSequence(i).getName());
            assertEquals(length, row.length());
            // Rows are compared with gaps removed and case ignored, so only names and residues
            // must survive; a2 drops its gap to give 14 residues.
            assertEquals(residues[i], row.replace("-", "").toUpperCase());
        }
        // b1 has 13 residues spread over at least 15 columns, so it must hold gaps.
        assertTrue(result.getSequence(2).getSequenceString().contains("-"));
    }

    @Test
    public void operationRefusesWithoutProLicence() throws Exception {
        // With a pro licence the refusal cannot happen, so the test ends without checking
        // anything.
        if (License.isProVersion()) {
            return;
        }
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(alignment("a", "ACGTAC", "ACG-AC")),
                DocumentUtilities.createAnnotatedPluginDocument(alignment("b", "ACGAC"))};
        DocumentOperation operation = operation();
        try {
            operation.performOperation(documents, ProgressListener.EMPTY, operation.getOptions(documents));
            fail("profile-aligned without a pro licence");
        } catch (DocumentOperationException e) {
            // The refusal is recognised by the words "only available" in the exception message.
            assertTrue(e.getMessage(), e.getMessage().contains("only available"));
        }
    }
}
