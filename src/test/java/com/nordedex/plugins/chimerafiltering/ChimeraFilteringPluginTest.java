/*
 * Tests the chimera filtering document operation end to end, using a reference list and a query
 * list of nucleotide sequences. The list helper names and wraps the sequences, and filter runs the
 * plugin's first operation with the reference chosen as the reference database and chimeras saved.
 * The sequences helper reads the residues back from each result for comparison. One test builds a
 * read from two halves of different references and checks it is split into its own output. The
 * other checks that a reference with only very short sequences is refused with an exception.
 */
package com.nordedex.plugins.chimerafiltering;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Runs the chimera filtering operation with the installed vsearch (Debian package vsearch) as its UCHIME. */
public class ChimeraFilteringPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Each position draws one of the four bases with equal chance, so the content depends only on
     * the Random passed in.
     */
    private static String randomBases(Random random, int length) {
        StringBuilder bases = new StringBuilder();
        for (int i = 0; i < length; i++) {
            bases.append("ACGT".charAt(random.nextInt(4)));
        }
        return bases.toString();
    }

    private static AnnotatedPluginDocument list(String name, String... sequences) {
        List<NucleotideSequenceDocument> documents = new ArrayList<NucleotideSequenceDocument>();
        for (int i = 0; i < sequences.length; i++) {
            // Each sequence is named after the list plus its index, so "reads" gives "reads0",
            // "reads1" and so on.
            documents.add(new DefaultNucleotideSequence(name + i, sequences[i]));
        }
        DefaultSequenceListDocument list = DefaultSequenceListDocument.forNucleotideSequences(documents);
        list.setName(name);
        return DocumentUtilities.createAnnotatedPluginDocument(list);
    }

    private static List<AnnotatedPluginDocument> filter(AnnotatedPluginDocument query, AnnotatedPluginDocument reference) throws DocumentOperationException {
        ChimeraFilteringOptions options = new ChimeraFilteringOptions(new AnnotatedPluginDocument[]{query});
        // The assertTrue makes the test stop at once if the option does not take the value.
        assertTrue(options.setValue("refDb", new DocumentSelectionOption.FolderOrDocuments(reference)));
        // Saving chimeras is why the chimeric test expects two result documents instead of one.
        assertTrue(options.setValue("saveChimeras", true));
        DocumentOperation operation = new ChimeraFilteringPlugin().getDocumentOperations()[0];
        return operation.performOperation(new AnnotatedPluginDocument[]{query}, ProgressListener.EMPTY, options);
    }

    private static List<String> sequences(AnnotatedPluginDocument document) throws DocumentOperationException {
        List<String> result = new ArrayList<String>();
        // The cast requires the result to hold a sequence list; any other document type throws
        // ClassCastException here.
        for (NucleotideSequenceDocument sequence : ((SequenceListDocument) document.getDocument()).getNucleotideSequences()) {
            result.add(sequence.getSequenceString());
        }
        return result;
    }

    @Test
    public void chimericReadIsSeparatedFromTheOthers() throws Exception {
        // A fixed seed of 3 makes the three references, and so the chimera built from them, the
        // same on every run.
        Random random = new Random(3);
        String a = randomBases(random, 300), b = randomBases(random, 300), c = randomBases(random, 300);
        // The read is 300 bases: the first 150 of a, then the last 150 of b, with the join at the
        // midpoint.
        String chimera = a.substring(0, 150) + b.substring(150);
        AnnotatedPluginDocument reference = list("reference", a, b, c);
        // The third read is c shortened to 290 bases, a non-chimeric read that is not an exact
        // copy of its reference.
        AnnotatedPluginDocument query = list("reads", a, chimera, c.substring(0, 290));

        List<AnnotatedPluginDocument> results = filter(query, reference);
        assertEquals(2, results.size());
        assertEquals("reads (without chimeric reads)", results.get(0).getName());
        // The kept reads come back in their input order, with the chimera taken out from between
        // them.
        assertEquals(List.of(a, c.substring(0, 290)), sequences(results.get(0)));
        assertEquals("reads (chimeric reads)", results.get(1).getName());
        assertEquals(List.of(chimera), sequences(results.get(1)));
    }

    @Test
    public void referenceWithNoSequenceOfPermittedLengthIsRefused() throws Exception {
        // Both references are only 5 bases long, while the reads are 20.
        AnnotatedPluginDocument reference = list("reference", "ACGTA", "GGCAT");
        AnnotatedPluginDocument query = list("reads", "ACGTACGTACGTACGTACGT", "TTGACCAGTTGACCAGTTAA");
        try {
            filter(query, reference);
            fail("ran with an unusable reference");
        } catch (DocumentOperationException e) {
            // The actual message is passed as the failure text, so a different message is shown
            // when the check fails.
            assertTrue(e.getMessage(), e.getMessage().contains("No valid sequences were found in the reference database"));
        }
    }
}
