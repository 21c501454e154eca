/*
 * Feeds small text files straight to one plugin's first file importer, skipping the program's own
 * choice of importer, and checks the kind and content of each document that comes back. importWith
 * writes the text to a new temporary file and runs the importer with a callback that adds every
 * reported document to a list. It returns that list once importDocuments returns.
 * TestGeneious.initialize runs once before any test builds a plugin. Each test names one plugin
 * class and one sample, and the last test expects a parse failure to surface as
 * DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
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
import static org.junit.Assert.assertTrue;

public class ImportExportPluginsTest {

    /**
     * Each test method gets a new folder that is deleted afterwards, so names such as two.fasta
     * can repeat across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        // Called once for the class, before the first test creates any plugin or importer.
        TestGeneious.initialize();
    }

    /**
     * Returns the documents in the order the importer reported them; exceptions from newFile, the
     * write or the importer reach the test unchanged.
     */
    private List<PluginDocument> importWith(GeneiousPlugin plugin, String fileName, String contents) throws Exception {
        // TemporaryFolder.newFile throws if the name already exists in the folder, so each call
        // within one test needs a distinct file name.
        File file = folder.newFile(fileName);
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        final List<PluginDocument> documents = new ArrayList<>();
        // Only the first importer the plugin registers is run; an importer at a later index is
        // never reached here.
        DocumentFileImporter importer = plugin.getDocumentFileImporters()[0];
        // The callback is the only way results leave importDocuments: both overloads add to the
        // same list, so plain and annotated reports stay in arrival order.
        importer.importDocuments(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                documents.add(document);
                // The plain overload hands back null rather than an annotated wrapper; only the
                // list entry matters to the assertions.
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                // Unwraps to the plain document so the tests can cast straight to sequence,
                // alignment or tree types.
                documents.add(annotatedPluginDocument.getDocumentOrNull());
                return annotatedPluginDocument;
            }
        }, ProgressListener.EMPTY);
        return documents;
    }

    @Test
    public void fastaFileBecomesSequences() throws Exception {
        // Two records give two separate documents here, and the first keeps its bases exactly:
        // ACGTAC.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.FastaImporter.FastaImportExportPlugin(), "two.fasta", ">one\nACGTAC\n>two\nGGC\n");
        assertEquals(2, documents.size());
        assertEquals("ACGTAC", ((SequenceDocument) documents.get(0)).getSequenceString());
    }

    @Test
    public void genBankFileBecomesAnnotatedSequence() throws Exception {
        // ORIGIN holds 12 bases in two groups (10 plus 2), which matches the 12 bp in LOCUS; the
        // single gene feature over 1..6 must become exactly one annotation.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.GenBankFlatImporter.GenBankFlatImporterPlugin(), "one.gb",
                "LOCUS       ABC1                      12 bp    DNA     linear   SYN 01-JAN-2000\nDEFINITION  test.\nACCESSION   ABC1\nFEATURES             Location/Qualifiers\n     gene            1..6\n                     /gene=\"xyz\"\nORIGIN\n        1 acgtacgtac gt\n//\n");
        assertEquals(1, documents.size());
        // The bases are upper-cased before the comparison, so a stored lowercase sequence also
        // passes.
        assertEquals("ACGTACGTACGT", ((SequenceDocument) documents.get(0)).getSequenceString().toUpperCase());
        assertEquals(1, ((SequenceDocument) documents.get(0)).getSequenceAnnotations().size());
    }

    @Test
    public void emblFileBecomesAnnotatedSequence() throws Exception {
        // The SQ line declares 12 bases, 3 of each kind; the single FT gene over 1..6 is the one
        // annotation counted below.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.emblimporter.EmblImporterPlugin(), "one.embl",
                "ID   ABC1; SV 1; linear; DNA; STD; SYN; 12 BP.\nXX\nAC   ABC1;\nXX\nDE   test\nXX\nFT   gene            1..6\nFT                   /gene=\"xyz\"\nXX\nSQ   Sequence 12 BP; 3 A; 3 C; 3 G; 3 T; 0 other;\n     acgtacgtac gt                                                      12\n//\n");
        assertEquals(1, documents.size());
        assertEquals("ACGTACGTACGT", ((SequenceDocument) documents.get(0)).getSequenceString().toUpperCase());
        assertEquals(1, ((SequenceDocument) documents.get(0)).getSequenceAnnotations().size());
    }

    @Test
    public void fastqFileBecomesReads() throws Exception {
        // Each record has four lines: @name, bases, +, and a quality line as long as the bases
        // (IIIII for five, IIII for four). The second read's name is its @ line without the @.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.fastq.FastqImporterPlugin(), "reads.fastq", "@r1\nACGTA\n+\nIIIII\n@r2\nGGCC\n+\nIIII\n");
        assertEquals(2, documents.size());
        assertEquals("ACGTA", ((SequenceDocument) documents.get(0)).getSequenceString());
        assertEquals("r2", documents.get(1).getName());
    }

    @Test
    public void clustalFileBecomesAlignment() throws Exception {
        // The star row under the block marks conservation and is not a sequence, so two rows
        // remain and seqA keeps its '-' gap.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.clustalimporter.ClustalImporterPlugin(), "two.aln", "CLUSTAL W (1.83) multiple sequence alignment\n\nseqA      ACGT-A\nseqB      ACGTTA\n          **** *\n");
        assertEquals(1, documents.size());
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents.get(0);
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("ACGT-A", alignment.getSequence(0).getSequenceString());
    }

    @Test
    public void phylipFileBecomesAlignment() throws Exception {
        // The header ' 2 6' declares two sequences of six columns, and each row's name is its
        // first token.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.PhylipImporterExporter.PhylipImporterExporterPlugin(), "two.phy", " 2 6\nseqA      ACGT-A\nseqB      ACGTTA\n");
        assertEquals(1, documents.size());
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents.get(0);
        assertEquals("seqB", alignment.getSequence(1).getName());
        assertEquals("ACGTTA", alignment.getSequence(1).getSequenceString());
    }

    @Test
    public void nexusFileBecomesAlignment() throws Exception {
        // NTAX=2 and NCHAR=6 match the two six-character MATRIX rows.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.Nexus.NexusImporterExporterPlugin(), "two.nex",
                "#NEXUS\nBEGIN DATA;\n  DIMENSIONS NTAX=2 NCHAR=6;\n  FORMAT DATATYPE=DNA GAP=- MISSING=?;\n  MATRIX\n    seqA ACGT-A\n    seqB ACGTTA\n  ;\nEND;\n");
        assertEquals(1, documents.size());
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents.get(0);
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("ACGT-A", alignment.getSequence(0).getSequenceString());
    }

    @Test
    public void newickFileBecomesTree() throws Exception {
        // Three leaves with branch lengths give one tree document; only its type is checked.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.NewickImporter.NewickImporterExporterPlugin(), "tree.newick", "((A:1,B:1):1,C:2);\n");
        assertEquals(1, documents.size());
        assertTrue(documents.get(0) instanceof TreeDocument);
    }

    @Test
    public void gffFileWithSequenceBecomesAnnotatedSequence() throws Exception {
        // One tab-separated gene on chr1 from 2 to 5 is followed by a ##FASTA section with its 10
        // bases; the assertions expect both to end up in a single annotated sequence.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.gff.GFFImportExportPlugin(), "one.gff",
                "##gff-version 3\nchr1\tsrc\tgene\t2\t5\t.\t+\t.\tID=g1;Name=g1\n##FASTA\n>chr1\nACGTACGTAC\n");
        assertEquals(1, documents.size());
        SequenceDocument sequence = (SequenceDocument) documents.get(0);
        assertEquals("ACGTACGTAC", sequence.getSequenceString());
        assertEquals(1, sequence.getSequenceAnnotations().size());
    }

    @Test(expected = DocumentImportException.class)
    public void malformedPhylipFileGivesImportException() throws Exception {
        // The header promises two sequences of six columns but the body holds one row of three
        // bases; the test passes only if the importer throws DocumentImportException.
        importWith(new com.nordedex.plugins.fileimportexport.PhylipImporterExporter.PhylipImporterExporterPlugin(), "bad.phy", " 2 6\nseqA      ACG\n");
    }
}
