/*
 * Checks how the first annotation generator of TransferAnnotationsPlugin copies annotations
 * between the rows of a three-sequence alignment. `alignment` builds the alignment with a chosen
 * reference row, and `generate` runs the generator with the consensus option set. Each test then
 * reads the list of results, which holds one entry per alignment row plus a last entry that
 * receives annotations when transfer to consensus is on.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class TransferAnnotationsPluginTest {

    /**
     * JUnit runs this once before any test in the class, so documents are built and operations run
     * only after TestGeneious has been set up.
     */
    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static DefaultNucleotideSequence sequence(String name, String residues, SequenceAnnotation... annotations) {
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence(name, residues);
        for (SequenceAnnotation annotation : annotations) {
            sequence.addSequenceAnnotation(annotation);
        }
        return sequence;
    }

    /**
     * The annotation covers the single interval from..to and carries a "note" qualifier. The first
     * test expects the notes of merged annotations to be joined, as "from a; from b".
     */
    private static SequenceAnnotation annotation(String name, String type, int from, int to, String note) {
        SequenceAnnotation annotation = new SequenceAnnotation(name, type, new SequenceAnnotationInterval(from, to));
        annotation.addQualifier("note", note);
        return annotation;
    }

    /** ref, a and b: a and b match the reference on 1..8 and carry a gene there; b differs on 9..12 where it has a CDS. */
    private static AnnotatedPluginDocument alignment(int referenceIndex) {
        // An index of 0 makes "ref" the reference row. The other tests pass -1 for no reference,
        // so the generator has to use the consensus or fail.
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument("aln",
                sequence("ref", "ACGTACGTACGT"),
                sequence("a", "ACGTACGTACGT", annotation("geneA", "gene", 1, 8, "from a")),
                sequence("b", "ACGTACGTTTTT", annotation("geneB", "gene", 1, 8, "from b"), annotation("cdsB", "CDS", 9, 12, "x")));
        alignment.setContigReferenceSequenceIndex(referenceIndex);
        return DocumentUtilities.createAnnotatedPluginDocument(alignment);
    }

    /**
     * Takes the first generator the plugin offers, builds its default options for this one
     * document, and overrides only the consensus flag.
     */
    private static List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generate(AnnotatedPluginDocument document, boolean toConsensus) throws DocumentOperationException {
        SequenceAnnotationGenerator generator = new TransferAnnotationsPlugin().getSequenceAnnotationGenerators()[0];
        AnnotatedPluginDocument[] documents = {document};
        Options options = generator.getOptions(documents, null);
        // The option is found by this exact key string, so it must match the name the generator's
        // options declare.
        options.setValue("transferToConsenus", toConsensus);
        return generator.generate(documents, null, ProgressListener.EMPTY, options);
    }

    @Test
    public void matchingAnnotationsAreMergedOntoTheReference() throws Exception {
        // There are three rows plus the extra entry, so four results are expected.
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generate(alignment(0), false);
        assertEquals(4, results.size());
        // With reference index 0, entry 0 belongs to "ref", the row the annotations are moved
        // onto.
        List<SequenceAnnotation> added = results.get(0).getAnnotationsToAdd();
        assertEquals(1, added.size());   // the CDS of b covers a region that differs from the reference
        SequenceAnnotation gene = added.get(0);
        assertEquals("gene", gene.getType());
        // The two matching genes on 1..8 become one annotation whose names are joined with "; " in
        // row order, a then b.
        assertEquals("geneA; geneB", gene.getName());
        assertEquals(new SequenceAnnotationInterval(1, 8), gene.getInterval());
        // Row names are joined with ", ". Rows a and b match ref over 1..8, so the similarity
        // prints as 100.00% with two decimals.
        assertEquals("a, b", gene.getQualifierValue("Transferred From"));
        assertEquals("100.00%", gene.getQualifierValue("Transferred Similarity"));
        assertEquals("from a; from b", gene.getQualifierValue("note"));
        // Without transfer to consensus, the last entry receives nothing.
        assertEquals(0, results.get(3).getAnnotationsToAdd().size());
    }

    @Test
    public void transferToConsensusFillsTheLastResult() throws Exception {
        // There is no reference row, but transfer to consensus is on, so the merged gene goes to
        // the last entry and entry 0 stays empty.
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generate(alignment(-1), true);
        assertEquals(4, results.size());
        List<SequenceAnnotation> added = results.get(3).getAnnotationsToAdd();
        assertEquals(1, added.size());
        assertEquals(new SequenceAnnotationInterval(1, 8), added.get(0).getInterval());
        assertEquals(0, results.get(0).getAnnotationsToAdd().size());
    }

    @Test
    public void withoutReferenceOrConsensusTheTransferFails() throws Exception {
        try {
            // With neither a reference nor the consensus as target, generate has to throw, and its
            // message must mention the reference sequence.
            generate(alignment(-1), false);
            fail("expected a DocumentOperationException");
        } catch (DocumentOperationException e) {
            assertEquals(true, e.getMessage().contains("reference sequence"));
        }
    }
}
