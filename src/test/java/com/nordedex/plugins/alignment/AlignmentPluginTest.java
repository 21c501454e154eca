/*
 * Each test asks a fresh plugin instance for one operation or generator and drives it directly,
 * using options obtained from that same object. Alignment results go through a helper that
 * requires equal row lengths and requires each row, with its gaps removed, to equal its input. Two
 * features appear only while a switch is on: a user preference and a feature flag. Each is set
 * around the single call that lists operations and is cleared in a finally block. Random bases
 * come from fixed seeds, so every run sees the same sequences and annotation positions.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.privateapi.FeatureFlags;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.alignment.binning.SetBinningParametersOperation;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.prefs.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Runs the jobs of the Sequence Alignment plugin: its own aligner, binning parameters, trimming and repeat finding. */
public class AlignmentPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static AlignmentOperation aligner() {
        AlignmentOperation[] operations = new AlignmentPlugin().getAlignmentOperations();
        // The plugin must offer exactly one aligner, so index 0 is unambiguous.
        assertEquals(1, operations.length);
        return operations[0];
    }

    private static List<CharSequence> align(boolean pairwise, String... sequences) throws DocumentOperationException {
        AlignmentOperation operation = aligner();
        // The options come from the same operation for nucleotide input and the requested pairwise
        // mode, and are passed back to align unchanged.
        Options options = operation.getOptions(new AlignmentOperation.InputProperties(null, SequenceDocument.Alphabet.NUCLEOTIDE, pairwise, false));
        return operation.align(SequenceDocument.Alphabet.NUCLEOTIDE, Arrays.<CharSequence>asList(sequences), options, ProgressListener.EMPTY);
    }

    private static void assertAlignmentOf(List<CharSequence> aligned, String... inputs) {
        assertEquals(inputs.length, aligned.size());
        // Row 0 sets the length every row must share; removing '-' must give back each input in
        // order, so the aligner may only add gaps and must keep row order.
        int length = aligned.get(0).length();
        for (int i = 0; i < inputs.length; i++) {
            assertEquals(length, aligned.get(i).length());
            assertEquals(inputs[i], aligned.get(i).toString().replace("-", ""));
        }
    }

    private static String randomBases(long seed, int length) {
        Random random = new Random(seed);
        StringBuilder bases = new StringBuilder();
        for (int i = 0; i < length; i++) {
            bases.append("ACGT".charAt(random.nextInt(4)));
        }
        return bases.toString();
    }

    @Test
    public void pairwiseAlignmentGapsTheDeletion() throws Exception {
        // The second input lacks a TT, so the 17-base first row needs no gaps and the 15-base
        // second row gets exactly two.
        List<CharSequence> aligned = align(true, "ACGTACGTTTGACCAGT", "ACGTACGTGACCAGT");
        assertAlignmentOf(aligned, "ACGTACGTTTGACCAGT", "ACGTACGTGACCAGT");
        assertEquals(17, aligned.get(0).length());
        String gapped = aligned.get(1).toString();
        // The gaps may sit after ACGTACG or after ACGTACGT, since both give the same alignment, so
        // only the ends and the gap count are fixed.
        assertTrue(gapped, gapped.startsWith("ACGTACG") && gapped.endsWith("GACCAGT") && gapped.replaceAll("[^-]", "").length() == 2);
    }

    @Test
    public void progressiveAlignmentLinesUpThreeSequences() throws Exception {
        String a = "ATGGCTAAAGGTCTTCGTGAAGCTATTCAAGGTTGG";
        String b = "ATGGCTAAAGGTCGTGAAGCTATTCAAGGTTGG";
        String c = "ATGGCTAAAGGTCTTCGTGAAGCTTTCAAGGTTGG";
        List<CharSequence> aligned = align(false, a, b, c);
        assertAlignmentOf(aligned, a, b, c);
        // b and c only lack bases relative to a, so a needs no gaps and sets the alignment length.
        assertEquals(a.length(), aligned.get(0).length());
        // b lacks three bases just after ATGGCTAAAGGT, so its row must hold a run of three gaps,
        // not scattered single gaps; c lacks only one A.
        assertTrue(aligned.get(1).toString().contains("---"));
    }

    @Test
    public void binningParametersAreStoredOnLocalDocuments() throws Exception {
        Preferences preferences = Preferences.userNodeForPackage(Geneious.class);
        // The preference is set only around getDocumentOperations and is removed in finally, even
        // if that call throws.
        preferences.putBoolean("advancedBinning", true);
        DocumentOperation binning = null;
        try {
            for (DocumentOperation operation : new AlignmentPlugin().getDocumentOperations()) {
                if (operation instanceof SetBinningParametersOperation) binning = operation;
            }
        } finally {
            preferences.remove("advancedBinning");
        }
        assertNotNull(binning);
        WritableDatabaseService local = (WritableDatabaseService) PluginUtilities.getGeneiousService("LocalDocuments");
        // read is the copy returned by addDocumentCopy into a child folder of the local database,
        // not the unsaved document passed in.
        WritableDatabaseService folder = local.createChildFolder("Alignment Plugin Test Binning");
        AnnotatedPluginDocument read = folder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("read", "ACGTACGTAC")), ProgressListener.EMPTY);
        Options options = binning.getOptions(read);
        binning.performOperation(new AnnotatedPluginDocument[]{read}, ProgressListener.EMPTY, options);
        // Running the operation stores the chosen parameters on the document as additional XML
        // under binningOptions.
        assertNotNull(read.getAdditionalXml("binningOptions", false));

        // A document never added to a database is refused already in getOptions, with a message
        // containing "not local".
        AnnotatedPluginDocument notLocal = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("elsewhere", "ACGT"));
        try {
            binning.getOptions(notLocal);
            fail("offered binning parameters for a document outside the local folders");
        } catch (DocumentOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not local"));
        }
    }

    @Test
    public void trimAnnotatesAmbiguousEnds() throws Exception {
        // Index 0 is expected to be the trim generator; the type check below confirms it.
        SequenceAnnotationGenerator trim = new AlignmentPlugin().getSequenceAnnotationGenerators()[0];
        assertTrue(trim instanceof TrimAnnotationGenerator);
        String middle = randomBases(7, 40);
        // 52 bases: 6 Ns, 40 fixed-seed random bases, then 6 more Ns.
        AnnotatedPluginDocument read = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("read", "NNNNNN" + middle + "NNNNNN"));
        AnnotatedPluginDocument[] documents = {read};
        Options options = trim.getOptions(documents, null);
        // Only the ambiguity switch is changed; every other trim setting, including the ambiguity
        // limit, keeps its default.
        options.getChildOptions().get("ambiguityTrim").setValue("ambiguity", true);
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = trim.generate(documents, null, ProgressListener.EMPTY, options);
        assertEquals(1, results.size());
        List<SequenceAnnotation> annotations = results.get(0).getAnnotationsToAdd();
        assertEquals(annotations.toString(), 2, annotations.size());
        // at most 2 ambiguities (the default limit) stay in the untrimmed region: 10 of the 12 Ns go
        int trimmed = 0;
        for (SequenceAnnotation annotation : annotations) {
            assertEquals(SequenceAnnotation.TYPE_TRIMMED, annotation.getType());
            // Each trimmed interval must lie wholly at the start (up to 6) or wholly at the end
            // (past 46), so no middle base is trimmed.
            assertTrue(annotation.toString(), annotation.getInterval().getMaximumIndex() <= 6 || annotation.getInterval().getMinimumIndex() > 46);
            trimmed += annotation.getInterval().getLength();
        }
        // Only the total is fixed, not how the 10 trimmed Ns split between the two ends.
        assertEquals(10, trimmed);
    }

    @Test
    public void repeatFinderAnnotatesBothCopiesOfARepeat() throws Exception {
        // The flag is on only while the plugin lists its generators and is switched off in
        // finally, so it does not leak into other tests.
        FeatureFlags.setEnabled("Repeat Finder", true);
        SequenceAnnotationGenerator[] generators;
        try {
            generators = new AlignmentPlugin().getSequenceAnnotationGenerators();
        } finally {
            FeatureFlags.setEnabled("Repeat Finder", false);
        }
        // With the flag on there are two generators, and the repeat finder is the second.
        assertEquals(2, generators.length);
        SequenceAnnotationGenerator repeats = generators[1];
        String repeat = randomBases(3, 30);
        // Layout: 50 bases, the 30-base repeat, 60 bases, the repeat again, 40 bases, 210 in all;
        // the copies start 50 and 140 bases in, which the assertions give as 51 and 141.
        String sequence = randomBases(11, 50) + repeat + randomBases(13, 60) + repeat + randomBases(17, 40);
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("repeats", sequence))};
        List<List<SequenceAnnotation>> annotations = repeats.generateAnnotations(null, ProgressListener.EMPTY, repeats.getOptions(documents, null), documents);
        // generateAnnotations returns one list per input document, and there is one input here.
        assertEquals(1, annotations.size());
        assertEquals(annotations.get(0).toString(), 2, annotations.get(0).size());
        assertEquals(51, annotations.get(0).get(0).getInterval().getMinimumIndex());
        assertEquals(141, annotations.get(0).get(1).getInterval().getMinimumIndex());
    }
}
