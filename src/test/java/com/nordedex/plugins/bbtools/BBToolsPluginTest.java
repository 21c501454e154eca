/*
 * Builds small synthetic inputs and runs each operation on them, then checks the output against
 * the genome the reads came from. Reads are cut from random genomes with fixed seeds, given a flat
 * quality, and gathered into one sequence list document. Operations run through a helper that
 * takes default options from the operation itself. Checks cover counts, lengths, and whether
 * outputs occur verbatim in the genome. Protein input and an unreachable sketch server must both
 * end in a DocumentOperationException whose message carries specific text. The last test checks
 * how the sketch viewer lays out and orders its table.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The BBTools operations (run with Debian's bbmap) and the Sketch result viewer. */
public class BBToolsPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static String genome(int length, long seed) {
        Random random = new Random(seed);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append("ACGT".charAt(random.nextInt(4)));
        }
        return builder.toString();
    }

    private static NucleotideSequenceDocument read(String name, String residues) {
        int[] qualities = new int[residues.length()];
        Arrays.fill(qualities, 35);
        // Every base gets the same quality, 35.
        return new DefaultNucleotideGraphSequence(name, "", residues, new Date(),
                DefaultNucleotideGraph.createNucleotideGraph(null, null, qualities, residues.length(), 0));
    }

    private static AnnotatedPluginDocument list(List<NucleotideSequenceDocument> reads) {
        return DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(reads));
    }

    private static List<AnnotatedPluginDocument> run(DocumentOperation operation, AnnotatedPluginDocument input) throws DocumentOperationException {
        // Options come from getOptions on the same input, so each run uses the operation's
        // defaults.
        return operation.performOperation(new AnnotatedPluginDocument[]{input}, ProgressListener.EMPTY, operation.getOptions(input));
    }

    private static int count(AnnotatedPluginDocument document) throws DocumentOperationException {
        return ((SequenceListDocument) document.getDocument()).getNucleotideSequences().size();
    }

    @Test
    public void bbMergeMergesOverlappingPairs() throws Exception {
        String genome = genome(400, 1);
        List<NucleotideSequenceDocument> reads = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Fragment i spans genome positions 10i to 10i + 150; read 1 takes its first 100 bases
            // and read 2 the last 100, so each pair overlaps by 50; for i = 19 the fragment ends
            // at 340, inside the 400-base genome.
            String fragment = genome.substring(i * 10, i * 10 + 150);
            reads.add(read("pair" + i + "/1", fragment.substring(0, 100)));
            // mates are kept on the strand of their pair's first read (as the paired exporter expects)
            reads.add(read("pair" + i + "/2", fragment.substring(50)));
        }
        DefaultSequenceListDocument list = DefaultSequenceListDocument.forNucleotideSequences(reads);
        for (int i = 0; i < 40; i += 2) {
            // Reads 2k and 2k + 1 are set as mates, with 150, the length of the fragment they came
            // from.
            list.setMates(i, i + 1, 150);
        }
        List<AnnotatedPluginDocument> result = run(new BBMerge(), DocumentUtilities.createAnnotatedPluginDocument(list));
        AnnotatedPluginDocument merged = result.get(0);
        // All 20 pairs must merge, each back into its 150-base fragment, which must occur verbatim
        // in the genome; upper-casing makes the match case-insensitive.
        assertEquals(20, count(merged));
        for (NucleotideSequenceDocument sequence : ((SequenceListDocument) merged.getDocument()).getNucleotideSequences()) {
            assertEquals(150, sequence.getSequenceLength());
            assertTrue(genome.contains(sequence.getSequenceString().toUpperCase()));
        }
    }

    @Test
    public void dedupeRemovesDuplicateReads() throws Exception {
        String genome = genome(300, 2);
        List<NucleotideSequenceDocument> reads = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Six 80-base reads start every 30 bases, so neighbours overlap but none repeats;
            // copy0 and copy3 duplicate r0 and r3 (start 90), so 6 of the 8 reads must remain, all
            // distinct.
            reads.add(read("r" + i, genome.substring(i * 30, i * 30 + 80)));
        }
        reads.add(read("copy0", genome.substring(0, 80)));
        reads.add(read("copy3", genome.substring(90, 170)));
        List<AnnotatedPluginDocument> result = run(new BBDedupe(), list(reads));
        assertEquals(1, result.size());
        Set<String> residues = new HashSet<>();
        for (NucleotideSequenceDocument sequence : ((SequenceListDocument) result.get(0).getDocument()).getNucleotideSequences()) {
            residues.add(sequence.getSequenceString().toUpperCase());
        }
        assertEquals(6, count(result.get(0)));
        assertEquals(6, residues.size());
    }

    @Test
    public void bbNormReducesDeepCoverage() throws Exception {
        String genome = genome(500, 3);
        Random random = new Random(4);
        List<NucleotideSequenceDocument> reads = new ArrayList<>();
        // 600 reads of 100 bases over a 500-base genome give about 600 * 100 / 500 = 120x
        // coverage; the test only requires that some reads, but not all, are kept.
        for (int i = 0; i < 600; i++) {
            int start = random.nextInt(400);
            reads.add(read("r" + i, genome.substring(start, start + 100)));
        }
        List<AnnotatedPluginDocument> result = run(new BBNorm(), list(reads));
        int kept = count(result.get(0));
        assertTrue("kept " + kept, kept > 0 && kept < 600);
    }

    @Test
    public void tadpoleAssemblesReadsIntoContig() throws Exception {
        final String genome = genome(1000, 6);
        Random random = new Random(7);
        List<NucleotideSequenceDocument> reads = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            // 400 reads of 100 bases over 1000 bases give about 40x; starts stay below 900, so
            // every read fits inside the genome.
            int start = random.nextInt(900);
            reads.add(read("r" + i, genome.substring(start, start + 100)));
        }
        AssemblerInput input = new AssemblerInput(Arrays.asList(list(reads)), new ArrayList<AnnotatedPluginDocument>());
        BBTadpole tadpole = new BBTadpole();
        final List<NucleotideSequenceDocument> contigs = new ArrayList<>();
        final StringBuilder report = new StringBuilder();
        // The callback collects each consensus sequence and the report text, and ignores unused
        // reads.
        tadpole.assemble(tadpole.getOptions(null, input.getProperties()), input, ProgressListener.EMPTY, new Assembler.Callback() {
            public void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument consensus, boolean onlyContig, ProgressListener progress) {
                contigs.add(consensus);
            }
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progress) {
            }
            public void addUnusedReads(SequenceListDocument unusedReads, ProgressListener progress) {
            }
            public void addAssemblyReportText(String text) {
                report.append(text);
            }
        });
        assertEquals(1, contigs.size());
        String contig = contigs.get(0).getSequenceString().toUpperCase();
        // The single contig must cover more than 800 of the 1000 bases.
        assertTrue(contig.length() > 800);
        // Either strand is accepted, so the reverse complement is also compared with the genome.
        assertTrue(genome.contains(contig) || genome.contains(com.nordedex.geneious.publicapi.utilities.SequenceUtilities.reverseComplement(contig).toString()));
        // Mean coverage must exceed 10, well below the roughly 40x the reads provide.
        assertTrue(((Number) contigs.get(0).getFieldValue(com.nordedex.geneious.publicapi.documents.DocumentField.CONTIG_MEAN_COVERAGE.getCode())).doubleValue() > 10);
        assertTrue(report.toString().contains("Tadpole Command Line"));
    }

    @Test
    public void proteinInputIsRefused() throws Exception {
        AnnotatedPluginDocument proteins = DocumentUtilities.createAnnotatedPluginDocument(
                DefaultSequenceListDocument.forAminoAcidSequences(Arrays.<AminoAcidSequenceDocument>asList(new DefaultAminoAcidSequence("p", "MKLV"))));
        try {
            // The refusal comes from getOptions, before any run.
            new BBDedupe().getOptions(proteins);
            fail("expected DocumentOperationException");
        } catch (DocumentOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("only works on nucleotide sequences"));
        }
    }

    @Test
    public void sketchWithUnreachableServerFails() throws Exception {
        AnnotatedPluginDocument sequence = DocumentUtilities.createAnnotatedPluginDocument(
                new com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence("s", genome(2000, 5)));
        BBSketch sketch = new BBSketch();
        com.nordedex.geneious.publicapi.plugin.Options options = sketch.getOptions(sequence);
        // The server option is pointed at a local address where no sketch service is expected, so
        // the run must fail with a message naming Sketch.
        options.setValue("server", "http://127.0.0.1:9/sketch");
        try {
            sketch.performOperation(new AnnotatedPluginDocument[]{sequence}, ProgressListener.EMPTY, options);
            fail("expected DocumentOperationException");
        } catch (DocumentOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Sketch"));
        }
    }

    @Test
    public void sketchViewerShowsSortedTable() {
        // The 12.5% row comes first in the input but the 98.1% row is expected first in the table,
        // so rows come out in descending identity.
        BBSketchResult result = new BBSketchResult("sketch", "WKID\tKID\ttaxID\ttaxName",
                Arrays.asList("12.5%\t10.0%\t562\tEscherichia coli", "98.1%\t97.0%\t1280\tStaphylococcus aureus"));
        DocumentViewer viewer = new BBSketchViewerFactory().createViewer(new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(result)});
        JTable table = (JTable) ((JScrollPane) viewer.getComponent()).getViewport().getView();
        assertEquals(2, table.getRowCount());
        // Column 0 shows the taxon name under a heading other than the raw taxName header; column
        // 1 holds the WKID text exactly as given.
        assertEquals("NCBI Taxon Name", table.getColumnName(0));
        assertEquals("Staphylococcus aureus", table.getValueAt(0, 0));
        assertEquals("98.1%", table.getValueAt(0, 1));
    }
}
