/*
 * Exercises the EMBOSS tools plugin's importers, exporter, document operation, annotation
 * generator and graph factory, each taken by its index in the plugin's arrays. The importer tests
 * write text into a temporary folder and collect the imported documents through a callback.
 * `cuspTable` builds CUSP input in which each codon's count can be predicted from its index. The
 * charge graph test calls its methods in the order the test's own comment attributes to the
 * viewer: options first, then the background calculation, then the values.
 */
package com.nordedex.plugins.emboss;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.CodonUsageTableDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The EMBOSS tools plugin's jobs; those running EMBOSS programs use the installed EMBOSS (Debian package emboss). */
public class EmbossToolsPluginTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the file names used below
     * never clash.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * One instance is shared by all the tests, and each lookup relies on the order of that
     * instance's arrays.
     */
    private static final EmbossToolsPlugin PLUGIN = new EmbossToolsPlugin();

    /** Codon i (of the 64) is counted i + 1 times. */
    private static String cuspTable(int codons) {
        StringBuilder cusp = new StringBuilder("#CdsCount: 1\n\n#Codon AA Fraction Frequency Number\n");
        for (int i = 0; i < codons; i++) {
            CodonState codon = Codons.CANONICAL_STATES[i];
            cusp.append(codon.getCode()).append("    ").append(GeneticCode.UNIVERSAL.getTranslation(codon).getCode())
                    .append("    0.500    10.000    ").append(i + 1).append('\n');
        }
        return cusp.toString();
    }

    /**
     * Writes `contents` as UTF-8 under `fileName` and runs the importer. Documents are collected
     * in the order the importer adds them, through either callback form; for annotated documents
     * `getDocumentOrNull` is stored.
     */
    private List<PluginDocument> importWith(DocumentFileImporter importer, String fileName, String contents) throws Exception {
        File file = folder.newFile(fileName);
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        final List<PluginDocument> documents = new ArrayList<PluginDocument>();
        importer.importDocuments(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                documents.add(document);
                // The importer gets null back as the annotated document; nothing in these tests
                // uses that return value.
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                documents.add(annotatedPluginDocument.getDocumentOrNull());
                return annotatedPluginDocument;
            }
        }, ProgressListener.EMPTY);
        return documents;
    }

    @Test
    public void cuspImporterReadsCodonCounts() throws Exception {
        List<PluginDocument> documents = importWith(PLUGIN.getDocumentFileImporters()[0], "table.cusp", cuspTable(64));
        assertEquals(1, documents.size());
        CodonUsageTableDocument table = (CodonUsageTableDocument) documents.get(0);
        // The table is named after the file without its extension: "table.cusp" becomes "table".
        assertEquals("table", table.getName());
        CodonState atg = Codons.getState("ATG");
        // `cuspTable` writes index + 1 as each codon's count, so ATG's count is its own index plus
        // one.
        assertEquals(atg.getIndex() + 1, table.getCount(atg));
        assertEquals(AminoAcids.M_STATE, table.getAminoAcid(atg));
        // TAA translates to stop, and that is how the importer records it.
        assertEquals(AminoAcids.STOP_STATE, table.getAminoAcid(Codons.getState("TAA")));
    }

    @Test
    public void cuspImporterRefusesTableLackingCodons() throws Exception {
        try {
            // 60 rows leave four codons out, so the import must fail rather than return a partial
            // table.
            importWith(PLUGIN.getDocumentFileImporters()[0], "short.cusp", cuspTable(60));
            fail("imported a table without all codons");
        } catch (DocumentImportException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("all 64 are required"));
        }
    }

    @Test
    public void gcgImporterReadsThreeLetterTable() throws Exception {
        // GCG rows give the three-letter amino acid name, or "End" for stop, then the codon; the
        // Number column, 7.00, is read as the count 7.
        StringBuilder gcg = new StringBuilder("AmAcid  Codon     Number    /1000     Fraction   ..\n\n");
        for (CodonState codon : Codons.CANONICAL_STATES) {
            AminoAcidState acid = GeneticCode.UNIVERSAL.getTranslation(codon);
            String name = acid == AminoAcids.STOP_STATE ? "End" : acid.getThreeLetterName();
            gcg.append(name).append("     ").append(codon.getCode()).append("     7.00     10.00      0.50\n");
        }
        List<PluginDocument> documents = importWith(PLUGIN.getDocumentFileImporters()[1], "table.cod", gcg.toString());
        CodonUsageTableDocument table = (CodonUsageTableDocument) documents.get(0);
        assertEquals(7, table.getCount(Codons.getState("TGG")));
        assertEquals(AminoAcids.W_STATE, table.getAminoAcid(Codons.getState("TGG")));
    }

    @Test
    public void cuspExporterWritesFractionsPerAminoAcid() throws Exception {
        int[] counts = new int[64];
        AminoAcidState[] acids = new AminoAcidState[64];
        for (CodonState codon : Codons.CANONICAL_STATES) {
            counts[codon.getIndex()] = 10;
            acids[codon.getIndex()] = GeneticCode.UNIVERSAL.getTranslation(codon);
        }
        // Every other codon keeps a count of 10, so the total is 63 x 10 + 30 = 660.
        counts[Codons.getState("TTT").getIndex()] = 30; // F: TTT 30, TTC 10
        File file = folder.newFile("out.cusp");
        PLUGIN.getDocumentFileExporters()[0].export(file, new PluginDocument[]{new CodonUsageTableDocument("t", counts, acids)}, ProgressListener.EMPTY, null);
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("#Codon AA Fraction Frequency Number", lines.get(0));
        // One header line plus one line per codon; unlike the import input, there is no `CdsCount`
        // line before the header.
        assertEquals(65, lines.size());
        String ttt = lines.stream().filter(line -> line.startsWith("TTT")).findFirst().get();
        // Fraction is 30 / (30 + 10) = 0.750 over F's two codons, and frequency per thousand is 30
        // / 660 x 1000 = 45.455.
        assertTrue(ttt, ttt.matches("TTT\\s+F\\s+0\\.750\\s+45\\.455\\s+30"));
    }

    @Test
    public void backTranslateMakesAmbiguousDna() throws Exception {
        DocumentOperation operation = PLUGIN.getDocumentOperations()[0];
        AnnotatedPluginDocument protein = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("p", "MKW"));
        Options options = operation.getOptions(protein);
        // Runs with the operation's default options for this document.
        List<AnnotatedPluginDocument> results = operation.performOperation(new AnnotatedPluginDocument[]{protein}, ProgressListener.EMPTY, options);
        assertEquals(1, results.size());
        NucleotideSequenceDocument dna = (NucleotideSequenceDocument) results.get(0).getDocument();
        // M has the single codon ATG, K is AAA or AAG (written AAR, where R means A or G), and W
        // has the single codon TGG. The output is upper-cased before comparing.
        assertEquals("ATGAARTGG", dna.getSequenceString().toUpperCase());
        assertEquals("p (back translated)", dna.getName());
    }

    @Test
    public void fuzzProFindsPrositeMotif() throws Exception {
        SequenceAnnotationGenerator generator = PLUGIN.getSequenceAnnotationGenerators()[0];
        // R-A-R occurs once, at 0-based positions 5..7 of "MRVISRARSACTWT", which is 1-based 6..8
        // as checked below.
        AnnotatedPluginDocument protein = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("p", "MRVISRARSACTWT"));
        Options options = generator.getOptions(new AnnotatedPluginDocument[]{protein}, null);
        // Sets the PROSITE pattern in the first motif row, and the call must report success.
        assertTrue(options.setValue("motifs_fuzzpro.0.motif", "R-A-R"));
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generator.generate(new AnnotatedPluginDocument[]{protein}, null, ProgressListener.EMPTY, options);
        assertEquals(1, results.size());
        List<SequenceAnnotation> annotations = results.get(0).getAnnotationsToAdd();
        assertEquals(1, annotations.size());
        assertEquals(6, annotations.get(0).getInterval().getMinimumIndex());
        assertEquals(8, annotations.get(0).getInterval().getMaximumIndex());
    }

    @Test
    public void chargeGraphComputesChargeAlongProtein() throws Exception {
        // Twenty lysines, which are positively charged, followed by twenty aspartates, which are
        // negative. Position 5 lies inside the positive half and position 35 inside the negative
        // half.
        AnnotatedPluginDocument protein = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("p", "KKKKKKKKKKKKKKKKKKKKDDDDDDDDDDDDDDDDDDDD"));
        SequenceGraph graph = PLUGIN.getSequenceGraphFactories()[0].createDocumentBasedGraphForSequence(protein);
        assertNotNull(graph);
        graph.getOptions(); // the viewer asks for the graph's options (its window size) before calculating
        // Values are only available after this call; `hasValues` confirms it ran.
        graph.performBackgroundCalculations(ProgressListener.EMPTY);
        assertTrue(graph.hasValues());
        assertTrue(graph.getValue(5) > 0.5);
        assertTrue(graph.getValue(35) < -0.5);
    }
}
