/*
 * Tests the ClustalW alignment operation against an installed program and against a missing one.
 * The first test runs three nucleotide sequences through the plugin's first operation, with the
 * executable path set to /usr/bin/clustalw. It then checks that the alignment keeps every
 * sequence, gives all rows one length and only inserts gaps. The second calls runClustalW directly
 * with a path that does not exist and expects the failure to be reported as a program invocation
 * error.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The ClustalW alignment operation, run with Debian's clustalw. */
public class ClustalPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    @Test
    public void clustalAlignsThreeSequences() throws Exception {
        DocumentOperation operation = new ClustalPlugin().getDocumentOperations()[0];
        AnnotatedPluginDocument[] input = DocumentUtilities.createAnnotatedPluginDocuments(
                new DefaultNucleotideSequence("s1", "ACGTACGTTTGACCA"),
                new DefaultNucleotideSequence("s2", "ACGTACGTGACCA"),
                new DefaultNucleotideSequence("s3", "ACGTAGGTTTGACCA")).toArray(new AnnotatedPluginDocument[0]);
        // The cast on the next line requires the operation's options to be ClustalOptions.
        Options options = operation.getOptions(input);
        ((ClustalOptions) options).setExecutablePath("/usr/bin/clustalw");
        List<AnnotatedPluginDocument> result = operation.performOperation(input, ProgressListener.EMPTY, options);
        assertEquals(1, result.size());
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) result.get(0).getDocument();
        assertEquals(3, alignment.getNumberOfSequences());
        int length = alignment.getSequence(0).getSequenceString().length();
        // Each row must match row 0 in length, and removing its '-' gaps must give back the
        // sequence the row refers to.
        for (int i = 0; i < 3; i++) {
            String row = alignment.getSequence(i).getSequenceString();
            assertEquals(length, row.length());
            String original = ((DefaultNucleotideSequence) alignment.getReferencedDocument(i).getDocument()).getSequenceString();
            assertEquals(original, row.replace("-", ""));
        }
        // 15 equals the longest input, so s1 and s3 need no gaps and the 13-base s2 carries two
        // gap characters.
        assertEquals(15, length);
    }

    @Test
    public void missingProgramIsReportedAsInvocationError() throws Exception {
        ClustalOptions options = new ClustalOptions(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet.NUCLEOTIDE, 3);
        options.setExecutablePath("/nonexistent/clustalw");
        try {
            // The runner is called directly, without the document operation, with the options
            // pointing at a path that does not exist.
            ClustalOperation.runClustalW(3, options, new Vector(Arrays.asList(new ClustalOption("ALIGN"))), false,
                    new CompositeProgressListener(ProgressListener.EMPTY, 1));
            fail("expected ExecutionFailedException");
        } catch (ExecutionFailedException e) {
            // Only this error type passes; the same exception with any other type fails the test.
            assertEquals(ExecutionFailedException.ErrorType.ErrorInvokingProgram, e.getErrorType());
        }
    }
}
