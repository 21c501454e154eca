/*
 * Runs the MUSCLE alignment on three short nucleotide sequences and checks the licence gate of the
 * plugin's alignment operation. Both tests get their options from the operation for nucleotide
 * input. The first calls MuscleAlignment.align directly; the second calls align on the operation
 * and expects a refusal when the licence is not pro.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Runs the MUSCLE plugin's alignment with the installed MUSCLE 5 (Debian package muscle). */
public class MusclePluginTest {

    /**
     * The lengths are 15, 13 and 15. The second is the first with TT removed, so it needs two gap
     * columns; the third differs from the first by a single substitution.
     */
    private static final List<CharSequence> SEQUENCES = Arrays.<CharSequence>asList("ACGTACGTTTGACCA", "ACGTACGTGACCA", "ACGTTCGTTTGACCA");

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static AlignmentOperation operation() {
        return new MusclePlugin().getAlignmentOperations()[0];
    }

    private static MuscleOptions options(AlignmentOperation operation) throws DocumentOperationException {
        // Options are requested for nucleotide input and cast to MuscleOptions, which the direct
        // align call needs.
        return (MuscleOptions) operation.getOptions(new AlignmentOperation.InputProperties(null, SequenceDocument.Alphabet.NUCLEOTIDE, false, false));
    }

    @Test
    public void muscleAlignsSequencesToEqualLengthRows() throws Exception {
        List<CharSequence> aligned = MuscleAlignment.align(SequenceDocument.Alphabet.NUCLEOTIDE, SEQUENCES, options(operation()), ProgressListener.EMPTY);
        assertEquals(3, aligned.size());
        int length = aligned.get(0).length();
        // The aligned length equals the longest input, 15, so the 13-base row has exactly two
        // gaps, and the check below requires them to be adjacent.
        assertEquals(15, length);
        for (CharSequence row : aligned) {
            assertEquals(length, row.length());
        }
        assertTrue(aligned.stream().anyMatch(row -> row.toString().replace("-", "").equals("ACGTACGTGACCA") && row.toString().contains("--")));
    }

    @Test
    public void operationRefusesWithoutProLicence() throws Exception {
        AlignmentOperation operation = operation();
        // Under a pro licence the test returns early, so the refusal is only checked on non-pro
        // runs.
        if (License.isProVersion()) {
            return;
        }
        try {
            operation.align(SequenceDocument.Alphabet.NUCLEOTIDE, SEQUENCES, options(operation), ProgressListener.EMPTY);
            fail("aligned without a pro licence");
        } catch (DocumentOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("only available"));
        }
    }
}
