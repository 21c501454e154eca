/*
 * Runs ORFPlugin's first annotation generator over one short nucleotide sequence and checks the
 * single ORF it reports. It also checks that ORFOptions rejects start codons that are also stop
 * codons or are not three bases long.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class ORFPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static AnnotatedPluginDocument[] documents() {
        // Read in triplets from the ATG at 1-based position 3, the codons are ATG AAA CCC GGG TTT,
        // then TAA at positions 18 to 20, giving the frame-3 ORF 3..20 that includes its stop
        // codon.
        return new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq", "CCATGAAACCCGGGTTTTAACC"))};
    }

    @Test
    public void openReadingFrameIsAnnotated() throws Exception {
        SequenceAnnotationGenerator generator = new ORFPlugin().getSequenceAnnotationGenerators()[0];
        AnnotatedPluginDocument[] documents = documents();
        Options options = generator.getOptions(documents, null);
        // The minimum size is set by option name; the 18-base ORF found here must pass it.
        options.setValue("MinimumORFSize", 12);
        List<List<SequenceAnnotation>> results = generator.generateAnnotations(documents, null, ProgressListener.EMPTY, options);
        // One list of annotations comes back per input document.
        assertEquals(1, results.size());
        assertEquals("ORF 1 (frame 3)", results.get(0).get(0).getName());
        assertEquals(1, results.get(0).size());
        SequenceAnnotation orf = results.get(0).get(0);
        assertEquals(new SequenceAnnotationInterval(3, 20, SequenceAnnotationInterval.Direction.leftToRight), orf.getInterval());
        assertEquals("ORF", orf.getType());
    }

    @Test
    public void stopCodonAsStartCodonIsRefused() throws Exception {
        ORFOptions options = (ORFOptions) new ORFPlugin().getSequenceAnnotationGenerators()[0].getOptions(documents(), null);
        options.setStartCodons("ATG, TAA");
        // verifyOptionsAreValid reports a problem as a message string, compared here word for
        // word; each check runs on the codon list set just before it.
        assertEquals("Start codon TAA is also a stop codon", options.verifyOptionsAreValid());
        options.setStartCodons("AT");
        assertEquals("start codon AT is not exactly 3 bases long", options.verifyOptionsAreValid());
    }
}
