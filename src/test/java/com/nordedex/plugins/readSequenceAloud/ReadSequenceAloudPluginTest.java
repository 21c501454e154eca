/*
 * Runs ReadSequenceAloudPlugin's first annotation generator on a two-row alignment with a progress
 * listener that cancels after two letters. It checks the progress messages and fractions, the
 * returned lists and the time the reading took.
 */
package com.nordedex.plugins.readSequenceAloud;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ReadSequenceAloudPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /** Records what the reader reports and cancels once two letters have been read. */
    private static class StopAfterTwoLetters extends ProgressListener {
        final List<Double> fractions = new ArrayList<Double>();
        final List<String> messages = new ArrayList<String>();

        protected void _setProgress(double fractionCompleted) {
            fractions.add(fractionCompleted);
        }

        protected void _setIndeterminateProgress() {
        }

        protected void _setMessage(String message) {
            messages.add(message);
        }

        public boolean isCanceled() {
            // Cancels once a third fraction arrives: the 0.0 at the start plus one fraction per
            // letter read, so after two letters.
            return fractions.size() > 2;
        }
    }

    @Test
    public void alignmentRowsAreReadLetterByLetterUntilCanceled() throws Exception {
        SequenceAnnotationGenerator generator = new ReadSequenceAloudPlugin().getSequenceAnnotationGenerators()[0];
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("aln",
                new DefaultNucleotideSequence("a", "AC"), new DefaultNucleotideSequence("b", "GT")))};
        Options options = generator.getOptions(documents, null);
        // Speed is set by option name to 500, which the final assertion treats as a 500 ms pause
        // per letter.
        options.setValue("speed", 500);
        StopAfterTwoLetters progress = new StopAfterTwoLetters();
        long start = System.currentTimeMillis();
        List<List<SequenceAnnotation>> results = generator.generateAnnotations(documents, null, progress, options);
        // Two result lists come back for the two rows, and the first holds no annotations.
        assertEquals(2, results.size());
        assertEquals(0, results.get(0).size());
        assertEquals(Arrays.asList("Reading \"aln\""), progress.messages);
        // Four letters in all make each step 0.25: 0.0 at the start, then 0.25 and 0.5 after A and
        // C of row a, where the listener cancels.
        assertEquals(Arrays.asList(0.0, 0.25, 0.5), progress.fractions);
        assertEquals("a pause of 500 ms follows each of the two letters", true, System.currentTimeMillis() - start >= 1000);
    }
}
