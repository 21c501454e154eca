/*
 * Tests the annotation-extraction operation on one 20-base sequence that has a gene annotation on
 * 1..5 and a CDS annotation on 11..15. `extract` gets the operation's options, sets the first
 * annotation row to match on annotation type and picks matching or non-matching extraction before
 * running it. The tests cover a match, the inverse case and the error raised when nothing matches.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ExtractAnnotationsPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static AnnotatedPluginDocument sequence() {
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence("seq", "AAAAACCCCCGGGGGTTTTT");
        // Intervals are 1-based and inclusive: 1..5 is "AAAAA" and 11..15 is "GGGGG".
        sequence.addSequenceAnnotation(new SequenceAnnotation("geneA", "gene", new SequenceAnnotationInterval(1, 5)));
        sequence.addSequenceAnnotation(new SequenceAnnotation("cdsB", "CDS", new SequenceAnnotationInterval(11, 15)));
        return DocumentUtilities.createAnnotatedPluginDocument(sequence);
    }

    private static List<AnnotatedPluginDocument> extract(String type, boolean inverse) throws DocumentOperationException {
        DocumentOperation operation = new ExtractAnnotationsPlugin().getDocumentOperations()[0];
        AnnotatedPluginDocument[] documents = {sequence()};
        ExtractAnnotationsOptions options = (ExtractAnnotationsOptions) operation.getOptions(documents);
        // Relies on the options holding at least one annotation row by default.
        Options row = options.getMultipleOptions(ExtractAnnotationsOptions.ANNOTATION).getValues().get(0);
        row.setValue(ExtractAnnotationsRowOptions.FIELD_CODE, ExtractAnnotationsRowOptions.ANNOTATION_TYPE);
        row.setValue(ExtractAnnotationsRowOptions.VALUE_CODE, type);
        // True asks for the regions not covered by matching annotations instead of the annotations
        // themselves.
        options.setExtractNotAnnotated(inverse);
        return operation.performOperation(documents, ProgressListener.EMPTY, options);
    }

    @Test
    public void matchingAnnotationIsExtracted() throws Exception {
        List<AnnotatedPluginDocument> results = extract("gene", false);
        assertEquals(1, results.size());
        // The result is named by the sequence name followed by the annotation name.
        assertEquals("seq geneA", results.get(0).getName());
        assertEquals("AAAAA", ((SequenceDocument) results.get(0).getDocument()).getSequenceString());
    }

    @Test
    public void inverseGivesEachUnannotatedRegion() throws Exception {
        List<AnnotatedPluginDocument> results = extract("CDS", true);
        assertEquals(2, results.size());
        // Only the CDS at 11..15 is excluded, so 1..10 and 16..20 remain; the gene at 1..5 does
        // not split the first region.
        assertEquals("AAAAACCCCC", ((SequenceDocument) results.get(0).getDocument()).getSequenceString());
        assertEquals("TTTTT", ((SequenceDocument) results.get(1).getDocument()).getSequenceString());
    }

    @Test
    public void noMatchIsAnError() throws Exception {
        try {
            extract("tRNA", false);
            fail("expected a DocumentOperationException");
        } catch (DocumentOperationException e) {
            // "tRNA" matches neither annotation, so the operation throws instead of returning an
            // empty list.
            assertTrue(e.getMessage().startsWith("No annotations were found"));
        }
    }
}
