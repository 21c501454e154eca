/*
 * Tests the motif-finding annotation generator of FindMotifPlugin on one 10-base nucleotide
 * sequence. A helper runs the generator with a given motif and the annotation name "site". The
 * tests check the annotations found on both strands and the error for symbols outside the
 * nucleotide alphabet.
 */
package com.nordedex.plugins.findmotif;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FindMotifPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static List<SequenceAnnotationGenerator.AnnotationGeneratorResult> find(String motif) throws DocumentOperationException {
        SequenceAnnotationGenerator generator = new FindMotifPlugin().getSequenceAnnotationGenerators()[0];
        // AAGGATCCAA has 1-based positions A1 A2 G3 G4 A5 T6 C7 C8 A9 A10, which the expected
        // intervals below refer to.
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq", "AAGGATCCAA"))};
        Options options = generator.getOptions(documents, null);
        options.setValue("motifPattern", motif);
        options.setValue("annotationName", "site");
        return generator.generate(documents, null, ProgressListener.EMPTY, options);
    }

    @Test
    public void ambiguousMotifIsFoundOnBothStrands() throws Exception {
        // R stands for A or G, so GRA matches G3 G4 A5 on the forward strand. Its reverse
        // complement TYC matches T6 C7 C8, which gives the reverse-strand hit.
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = find("GRA");
        // One result, for the single input document, holds both annotations.
        assertEquals(1, results.size());
        List<SequenceAnnotation> found = results.get(0).getAnnotationsToAdd();
        assertEquals(2, found.size());
        assertEquals("site", found.get(0).getName());
        assertEquals("motif", found.get(0).getType());
        // Forward hit first, then the reverse-strand hit with direction rightToLeft.
        assertEquals(new SequenceAnnotationInterval(3, 5, SequenceAnnotationInterval.Direction.leftToRight), found.get(0).getInterval());
        assertEquals(new SequenceAnnotationInterval(6, 8, SequenceAnnotationInterval.Direction.rightToLeft), found.get(1).getInterval());
    }

    @Test
    public void illegalSymbolsAreAnError() throws Exception {
        try {
            // J is not a nucleotide symbol, so generating with GGJ must throw instead of finding
            // nothing.
            find("GGJ");
            fail("expected a DocumentOperationException");
        } catch (DocumentOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("illegal"));
        }
    }
}
