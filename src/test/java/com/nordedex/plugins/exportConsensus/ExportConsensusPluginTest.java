package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ExportConsensusPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * The options are the consensus operation's, without the appended name text; the export step needs the program's
     * "ExportDocuments" operation, which the build does not register, so the operation stops with its own error.
     */
    @Test
    public void consensusOptionsAreOfferedButExportNeedsTheExportOperation() throws Exception {
        DocumentOperation operation = new ExportConsensusPlugin().getDocumentOperations()[0];
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("aln",
                new DefaultNucleotideSequence("a", "ACGT"), new DefaultNucleotideSequence("b", "ACGA")))};
        Options options = operation.getOptions(documents);
        assertEquals(Boolean.FALSE, options.getValue("appendText"));
        assertEquals("0", options.getValueAsString("thresholdPercent"));
        try {
            operation.performOperation(documents, ProgressListener.EMPTY, options);
            fail("expected a DocumentOperationException");
        } catch (DocumentOperationException e) {
            assertEquals("Can't find 'ExportDocuments' operation", e.getMessage());
        }
    }
}
