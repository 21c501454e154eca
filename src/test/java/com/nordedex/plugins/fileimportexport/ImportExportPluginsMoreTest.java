/*
 * Covers many importers, exporters and operations of the import-export plugins with small
 * hand-built inputs. Each input is written into a per-test temporary folder and imported through a
 * callback that collects the resulting documents. importWith, exportWith, read and readGzip carry
 * the data: bytes go to a file, importers turn the file into documents, exporters write documents
 * back to a file, and tests read that output back, often by importing it again. Importers and
 * exporters are chosen by their index in each plugin's arrays, so the tests depend on that order.
 * Binary fixtures (DNA Strider, CM5, SFF, SCF, ABIF, PDF) are built byte by byte with ByteBuffer.
 * A timeout rule and dialogCloser keep modal dialogs from stalling the run.
 */
package com.nordedex.plugins.fileimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One test per importer, exporter and operation of the import-export plugins that ImportExportPluginsTest does not
 * cover. Exports go the way PluginUtilities.exportDocuments goes: the exporter's default options for the documents,
 * then export of the annotated documents.
 */
public class ImportExportPluginsMoreTest {

    /**
     * Each test gets a new empty folder, deleted afterwards, so file names only have to be unique
     * within one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A job that waits on a dialog fails instead of hanging the build. */
    @Rule
    public org.junit.rules.Timeout timeout = org.junit.rules.Timeout.seconds(60);

    @BeforeClass
    public static void initialize() {
        // Runs once before any test, because the plugins and document utilities need the test
        // platform to be set up.
        TestGeneious.initialize();
    }

    /**
     * TemporaryFolder.newFile throws if the name already exists, so each file name can be imported
     * only once per test; round trips therefore use names like "back.meg". Some importers name the
     * document after the file, so the name given here is part of what is tested.
     */
    private List<PluginDocument> importWith(DocumentFileImporter importer, String fileName, byte[] contents) throws Exception {
        File file = folder.newFile(fileName);
        Files.write(file.toPath(), contents);
        List<PluginDocument> documents = new ArrayList<>();
        importer.importDocuments(file, collectInto(documents), ProgressListener.EMPTY);
        return documents;
    }

    /**
     * Both callback overloads record the underlying PluginDocument, so tests see the same kind of
     * object whichever overload an importer calls. The second overload unwraps the annotated
     * document with getDocumentOrNull.
     */
    private static DocumentFileImporter.ImportCallback collectInto(final List<PluginDocument> documents) {
        return new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                documents.add(document);
                return DocumentUtilities.createAnnotatedPluginDocument(document);
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                documents.add(annotatedPluginDocument.getDocumentOrNull());
                return annotatedPluginDocument;
            }
        };
    }

    private List<PluginDocument> importWith(DocumentFileImporter importer, String fileName, String contents) throws Exception {
        // Text fixtures are encoded as UTF-8 before they reach the byte version.
        return importWith(importer, fileName, contents.getBytes(StandardCharsets.UTF_8));
    }

    private File exportWith(DocumentFileExporter exporter, String fileName, PluginDocument... documents) throws Exception {
        // new File only names the path and does not create the file, so an exporter that writes
        // nothing leaves it absent. The licence tests rely on this.
        File file = new File(folder.getRoot(), fileName);
        AnnotatedPluginDocument[] annotated = DocumentUtilities.createAnnotatedPluginDocuments(documents).toArray(new AnnotatedPluginDocument[0]);
        // Uses the exporter's own default options for exactly these documents, with no dialog, the
        // way a plain export would.
        exporter.export(file, annotated, ProgressListener.EMPTY, exporter.getOptions(annotated));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String readGzip(File file) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Decompresses the whole file into memory; transferTo copies until the end of the
            // stream.
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private static DefaultAlignmentDocument alignment(String name) {
        // A two-row, six-column alignment with one gap in seqA at column 5. This is why PHYLIP
        // output starts with "2 6".
        return new DefaultAlignmentDocument(name, new DefaultNucleotideSequence("seqA", "ACGT-A"), new DefaultNucleotideSequence("seqB", "ACGTTA"));
    }

    private static DefaultNucleotideGraphSequence qualityRead(String name, String bases, int quality) {
        int[] qualities = new int[bases.length()];
        // Every base gets the same quality, so exported quality characters and numbers can be
        // checked by counting.
        Arrays.fill(qualities, quality);
        return new DefaultNucleotideGraphSequence(name, "", bases, new Date(),
                DefaultNucleotideGraph.createNucleotideGraph(null, null, qualities, bases.length(), 0));
    }

    private static DefaultNucleotideSequence annotatedSequence() {
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence("seq1", "ACGTACGTAC");
        // Gene g1 covers 2..5 of the 10 bases. Exporters that use 0-based starts write it as 1..5.
        sequence.addSequenceAnnotation(new SequenceAnnotation("g1", "gene",
                new com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval(2, 5)));
        return sequence;
    }

    private static GeneiousPlugin fasta() {
        // Returns a new plugin instance on each call, so the tests share no importer or exporter
        // state.
        return new com.nordedex.plugins.FastaImporter.FastaImportExportPlugin();
    }

    // ---- FASTA plugin: fixed-alphabet FASTA importer (same class for nucleotide/protein/EnzymeX), flat file importer, FASTA exporter

    @Test
    public void proteinFastaImporterMakesProteinEvenFromNucleotideLetters() throws Exception {
        // Importer index 2 must produce a protein even though ACGT are also valid nucleotide
        // letters, so its alphabet is fixed instead of guessed from the letters.
        List<PluginDocument> documents = importWith(fasta().getDocumentFileImporters()[2], "p.fasta", ">p1\nACGT\n");
        assertEquals(1, documents.size());
        assertTrue(documents.get(0) instanceof AminoAcidSequenceDocument);
    }

    @Test
    public void flatFileImporterReadsUnformattedSequence() throws Exception {
        // The name is taken from the file name without its extension. Whitespace and line breaks
        // are dropped and the letters upper-cased: "acgt acgt" plus "ggcc" gives ACGTACGTGGCC.
        List<PluginDocument> documents = importWith(fasta().getDocumentFileImporters()[4], "plain.seq", "acgt acgt\nggcc\n");
        assertEquals("plain", documents.get(0).getName());
        assertEquals("ACGTACGTGGCC", ((SequenceDocument) documents.get(0)).getSequenceString());
    }

    @Test
    public void fastaExporterWritesSequences() throws Exception {
        File file = exportWith(fasta().getDocumentFileExporters()[0], "out.fasta", new DefaultNucleotideSequence("one seq", "ACGTAC"));
        // The space in the name becomes an underscore and a space follows the name on the header
        // line. trim removes only the final line break.
        assertEquals(">one_seq \nACGTAC", read(file).trim());
    }

    // ---- alignment / tree formats

    @Test
    public void megaImporterReadsAlignment() throws Exception {
        // A minimal MEGA file: a header line, a title and format command, then each sequence after
        // a "#" name line.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.Mega.MegaImporterExporterPlugin().getDocumentFileImporters()[0], "two.meg",
                "#mega\n!Title two;\n!Format DataType=DNA;\n\n#seqA\nACGT-A\n#seqB\nACGTTA\n");
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents.get(0);
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("seqB", alignment.getSequence(1).getName());
        assertEquals("ACGTTA", alignment.getSequence(1).getSequenceString());
    }

    @Test
    public void megaExporterWritesAlignmentThatReadsBack() throws Exception {
        GeneiousPlugin mega = new com.nordedex.plugins.fileimportexport.Mega.MegaImporterExporterPlugin();
        File file = exportWith(mega.getDocumentFileExporters()[0], "out.meg", alignment("aln"));
        // Only the "#mega" header is checked, in either case. Reading the file back checks the
        // rest.
        assertTrue(read(file).toLowerCase().startsWith("#mega"));
        SequenceAlignmentDocument back = (SequenceAlignmentDocument) importWith(mega.getDocumentFileImporters()[0], "back.meg", Files.readAllBytes(file.toPath())).get(0);
        assertEquals("ACGT-A", back.getSequence(0).getSequenceString());
    }

    @Test
    public void newickExporterWritesImportedTree() throws Exception {
        GeneiousPlugin newick = new com.nordedex.plugins.fileimportexport.NewickImporter.NewickImporterExporterPlugin();
        // The tree is imported from Newick text first, so the exporter gets a real tree document
        // and not a hand-made one.
        PluginDocument tree = importWith(newick.getDocumentFileImporters()[0], "tree.newick", "((A:1,B:1):1,C:2);\n").get(0);
        String text = read(exportWith(newick.getDocumentFileExporters()[0], "out.newick", tree)).trim();
        // Only the terminating semicolon and the three taxon names are checked, so branch-length
        // formatting may change. Reimporting the text checks that it is still a valid tree.
        assertTrue(text, text.endsWith(";"));
        assertTrue(text, text.contains("A") && text.contains("B") && text.contains("C"));
        assertTrue(importWith(newick.getDocumentFileImporters()[0], "back.newick", text).get(0) instanceof TreeDocument);
    }

    @Test
    public void nexusExporterWritesAlignmentThatReadsBack() throws Exception {
        GeneiousPlugin nexus = new com.nordedex.plugins.fileimportexport.Nexus.NexusImporterExporterPlugin();
        File file = exportWith(nexus.getDocumentFileExporters()[0], "out.nex", alignment("aln"));
        // The NEXUS header is compared in upper case, since "#NEXUS" may be written in either
        // case.
        assertTrue(read(file).toUpperCase().startsWith("#NEXUS"));
        SequenceAlignmentDocument back = (SequenceAlignmentDocument) importWith(nexus.getDocumentFileImporters()[0], "back.nex", Files.readAllBytes(file.toPath())).get(0);
        assertEquals("seqB", back.getSequence(1).getName());
        assertEquals("ACGTTA", back.getSequence(1).getSequenceString());
    }

    @Test
    public void phylipExporterWritesAlignmentThatReadsBack() throws Exception {
        GeneiousPlugin phylip = new com.nordedex.plugins.fileimportexport.PhylipImporterExporter.PhylipImporterExporterPlugin();
        File file = exportWith(phylip.getDocumentFileExporters()[0], "out.phy", alignment("aln"));
        // PHYLIP starts with the sequence count and the column count, 2 and 6 for this alignment.
        assertTrue(read(file).trim().startsWith("2 6"));
        SequenceAlignmentDocument back = (SequenceAlignmentDocument) importWith(phylip.getDocumentFileImporters()[0], "back.phy", Files.readAllBytes(file.toPath())).get(0);
        // The gap in seqA must survive the round trip as "-".
        assertEquals("ACGT-A", back.getSequence(0).getSequenceString());
    }

    /**
     * A minimal MSF: a header line with length 6, one Name line per sequence, the "//" separator,
     * then the rows. seqA uses "." as its gap.
     */
    private static final String MSF = "PileUp\n\n   MSF: 6  Type: N  Check: 1234  ..\n\n Name: seqA  Len: 6  Check: 1000  Weight: 1.00\n Name: seqB  Len: 6  Check: 1001  Weight: 1.00\n\n//\n\nseqA  ACGT.A\nseqB  ACGTTA\n";

    @Test
    public void pileUpImporterReadsMsfAlignment() throws Exception {
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.PileUpImporter.PileUpImporterPlugin().getDocumentFileImporters()[0], "two.msf", MSF);
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents.get(0);
        assertEquals(2, alignment.getNumberOfSequences());
        // Only seqB is compared, so this test does not depend on how the "." gap in seqA is
        // converted.
        assertEquals("ACGTTA", alignment.getSequence(1).getSequenceString());
    }

    @Test
    public void pileUpExporterWritesImportedPileUp() throws Exception {
        GeneiousPlugin pileUp = new com.nordedex.plugins.fileimportexport.PileUpImporter.PileUpImporterPlugin();
        PluginDocument imported = importWith(pileUp.getDocumentFileImporters()[0], "two.msf", MSF).get(0);
        // The pile-up comes from the importer, so the exporter gets the kind of document it would
        // get in use.
        String text = read(exportWith(pileUp.getDocumentFileExporters()[0], "out.msf", imported));
        assertTrue(text, text.contains("MSF:"));
        assertTrue(text, text.contains("seqB"));
    }

    // ---- sequence formats

    private static final String ACE = "AS 1 2\n\nCO Contig1 6 2 1 U\nACGTAC\n\nBQ\n 20 20 20 20 20 20\n\nAF r1 U 1\nAF r2 U 1\nBS 1 6 r1\n\n"
            + "RD r1 6 0 0\nACGTAC\n\nQA 1 6 1 6\nDS \n\nRD r2 6 0 0\nACGTAC\n\nQA 1 6 1 6\nDS \n\n";

    @Test
    public void aceImporterReadsContig() throws Exception {
        // The ACE fixture has one contig of 6 bases, a quality line, and two reads both placed at
        // position 1.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.AceImporter.AceImporterPlugin().getDocumentFileImporters()[0], "one.ace", ACE);
        assertEquals(1, documents.size());
        SequenceAlignmentDocument contig = (SequenceAlignmentDocument) documents.get(0);
        // Three sequences means the consensus plus both reads, with r2 last at index 2.
        assertEquals(3, contig.getNumberOfSequences());
        assertEquals("r2", contig.getSequence(2).getName());
    }

    @Test
    public void aceExporterWithoutProLicenceTellsUserAndWritesNothing() throws Exception {
        GeneiousPlugin ace = new com.nordedex.plugins.fileimportexport.AceImporter.AceImporterPlugin();
        PluginDocument contig = importWith(ace.getDocumentFileImporters()[0], "one.ace", ACE).get(0);
        List<String> titles = new ArrayList<>();
        // The closer thread starts before the export so that the dialog the exporter raises is
        // dismissed instead of blocking the test thread.
        Thread closer = dialogCloser(titles);
        File file;
        try {
            file = exportWith(ace.getDocumentFileExporters()[0], "out.ace", contig);
        } finally {
            // Interrupting in finally stops the polling thread even if the export throws.
            closer.interrupt();
        }
        // Exactly one dialog, with this title, must have appeared, and no file may have been
        // written.
        assertEquals(Arrays.asList("Pro Version Required"), titles);
        assertFalse(file.exists());
    }

    /** Closes each modal dialog the program shows (as a user pressing OK would) and records its title. */
    private static Thread dialogCloser(final List<String> titles) {
        // Polls every 50 ms for the current modal dialog. last holds the dialog already handled,
        // so one dialog is recorded once even while its dispose is still queued. dispose runs on
        // the Swing event thread through invokeLater.
        Thread closer = new Thread(() -> {
            java.awt.Dialog last = null;
            while (!Thread.currentThread().isInterrupted()) {
                java.awt.Dialog dialog = com.nordedex.geneious.publicapi.components.Dialogs.getCurrentModalDialog();
                if (dialog != null && dialog != last && dialog.isVisible()) {
                    last = dialog;
                    titles.add(dialog.getTitle());
                    final java.awt.Dialog toClose = dialog;
                    javax.swing.SwingUtilities.invokeLater(toClose::dispose);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt during sleep clears the thread's interrupted flag, so the loop
                    // condition would not see it; returning here is what ends the thread.
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if a test ends without interrupting it.
        closer.setDaemon(true);
        closer.start();
        return closer;
    }

    @Test
    public void dnaStarImporterReadsSequenceAfterSeparator() throws Exception {
        // The sequence is the text after the "^^" line. The header line before it is not part of
        // the sequence, and the document name comes from the file name "star".
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.DNAStarImporter.DNAStarImporterPlugin().getDocumentFileImporters()[0], "star.seq",
                "some header\n^^\nACGTACGTTT\n");
        assertEquals("star", documents.get(0).getName());
        assertEquals("ACGTACGTTT", ((SequenceDocument) documents.get(0)).getSequenceString().toUpperCase());
    }

    @Test
    public void dnaStriderImporterReadsBinarySequence() throws Exception {
        String bases = "acgtacgt";
        // The buffer holds 112 header bytes, 8 bases and the 7-byte "comment": 127 bytes.
        // ByteBuffer is big-endian by default, so the length at offset 28 is written most
        // significant byte first.
        ByteBuffer buffer = ByteBuffer.allocate(112 + bases.length() + 7);
        // The absolute puts set bytes 0 to 2 and the base count at offset 28 without moving the
        // position. The other header bytes stay zero.
        buffer.put(0, (byte) 0).put(1, (byte) 1).put(2, (byte) 1).putInt(28, bases.length());
        buffer.position(112);
        // The bases start right after the header and the comment follows at once. The test expects
        // the bases upper-cased, the comment as description, and the sequence marked circular.
        buffer.put(bases.getBytes(StandardCharsets.US_ASCII)).put("comment".getBytes(StandardCharsets.US_ASCII));
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.DNAStriderImporter.DNAStriderImporterPlugin().getDocumentFileImporters()[0], "one.str", buffer.array());
        NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) documents.get(0);
        assertEquals("ACGTACGT", sequence.getSequenceString());
        assertTrue(sequence.isCircular());
        assertEquals("comment", sequence.getDescription());
    }

    @Test
    public void artemisImporterReadsEmblFeatureTableAndSequence() throws Exception {
        // A minimal EMBL feature table: one gene at 2..5 with a /gene qualifier, then an SQ line
        // and the ten bases. The document name is taken from the file name "art".
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.artemisimporter.ArtemisImporterPlugin().getDocumentFileImporters()[0], "art.embl",
                "FT   gene            2..5\nFT                   /gene=\"xyz\"\nSQ   Sequence 10 BP; 3 A; 3 C; 2 G; 2 T; 0 other;\n     acgtacgtac                                                         10\n//\n");
        SequenceDocument sequence = (SequenceDocument) documents.get(0);
        assertEquals("art", sequence.getName());
        assertEquals("ACGTACGTAC", sequence.getSequenceString().toUpperCase());
        assertEquals(1, sequence.getSequenceAnnotations().size());
    }

    /**
     * A GCG file: a type line and free text, then the line with the name and length, then numbered
     * rows in blocks of ten. The name X58 comes from that line, not from the file name.
     */
    private static final String GCG = "!!NA_SEQUENCE 1.0\ntest sequence\n\nX58  Length: 12  Type: N  Check: 1234  ..\n\n       1  ACGTACGTAC GT\n";

    @Test
    public void gcgImporterReadsSequence() throws Exception {
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.gcg.GcgImporterPlugin().getDocumentFileImporters()[0], "x.gcg", GCG);
        assertEquals("X58", documents.get(0).getName());
        assertEquals("ACGTACGTACGT", ((SequenceDocument) documents.get(0)).getSequenceString().toUpperCase());
    }

    @Test
    public void gcgImporterOfGcgimporterPluginReadsSequence() throws Exception {
        // The same input goes through the GcgImporterPlugin in the gcgimporter package, and the
        // test expects the same name and bases.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.gcgimporter.GcgImporterPlugin().getDocumentFileImporters()[0], "x.gcg", GCG);
        assertEquals("X58", documents.get(0).getName());
        assertEquals("ACGTACGTACGT", ((SequenceDocument) documents.get(0)).getSequenceString().toUpperCase());
    }

    @Test
    public void pirImporterReadsProteinEntries() throws Exception {
        // Each PIR entry has a ">P1;" line with the name, a description line, then the sequence
        // ending in "*". The rows "MKVLA" and "W*" join to MKVLAW once the terminator is dropped.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.pirimporter.PirImporterPlugin().getDocumentFileImporters()[0], "two.pir",
                ">P1;prot1\nfirst protein\nMKVLA\nW*\n>P1;prot2\nsecond protein\nMKK*\n");
        assertEquals(2, documents.size());
        assertEquals("prot1", documents.get(0).getName());
        assertEquals("MKVLAW", ((SequenceDocument) documents.get(0)).getSequenceString());
    }

    @Test
    public void rsfImporterReadsAlignment() throws Exception {
        // Two "{ }" blocks of a rich sequence file become one alignment document, not two
        // sequences.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.fileimportexport.rsfimporter.RSFimporterPlugin().getDocumentFileImporters()[0], "two.rsf",
                "!!RICH_SEQUENCE 1.0\n..\n{\nname  seqA\ntype  DNA\nsequence\n  ACGT-A\n}\n{\nname  seqB\ntype  DNA\nsequence\n  ACGTTA\n}\n");
        assertEquals(1, documents.size());
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents.get(0);
        assertEquals("seqB", alignment.getSequence(1).getName());
        assertEquals("ACGTTA", alignment.getSequence(1).getSequenceString());
    }

    @Test
    public void cloneManagerImporterReadsCm5Blocks() throws Exception {
        byte[] name = "pTiny".getBytes(StandardCharsets.US_ASCII);
        byte[] bases = "ACGTACGTAA".getBytes(StandardCharsets.US_ASCII);
        int[][] blocks = {{0x900, 4}, {0x901, 4}, {0x800, bases.length}, {0xC00, name.length}};
        // Allocates more than needed and writes little-endian. The copy below keeps only the bytes
        // actually written.
        ByteBuffer buffer = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{0x1A, 0x53, 0x45, 0x53}).putInt(0);
        // The table count is one more than the listed blocks, because the (0xFFFF, 4) entry
        // written after them also counts: 4 plus 1 gives 5.
        buffer.putShort((short) 0).putShort((short) (blocks.length + 1));
        for (int[] block : blocks) {
            buffer.putInt(block[0]).putInt(block[1]);
        }
        buffer.putInt(0xFFFF).putInt(4);
        // The data follows the table in the same order as the table's lengths: a 4-byte int (7), a
        // 4-byte int holding the base count, the 10 bases, then the 5-byte name.
        buffer.putInt(7).putInt(bases.length).put(bases).put(name);
        byte[] contents = Arrays.copyOf(buffer.array(), buffer.position());
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.clonemanager.CloneManagerImporterPlugin().getDocumentFileImporters()[0], "tiny.cm5", contents);
        SequenceDocument sequence = (SequenceDocument) documents.get(0);
        assertEquals("pTiny", sequence.getName());
        assertEquals("ACGTACGTAA", sequence.getSequenceString());
        assertTrue(sequence.isCircular());
    }

    @Test
    public void sffImporterReadsFlowgramRead() throws Exception {
        String bases = "ACGTT";
        ByteBuffer buffer = ByteBuffer.allocate(200);
        // The common header is built in big-endian order. Its bytes add up to 40 (24, then 7, then
        // the 8 flow and key letters and one padding byte), which matches the 40 written next.
        buffer.putInt(779314790).putInt(1).putLong(0).putInt(0).putInt(1);
        buffer.putShort((short) 40).putShort((short) 4).putShort((short) 4).put((byte) 1);
        buffer.put("TACG".getBytes(StandardCharsets.US_ASCII)).put("TCAG".getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
        // read header: 16 bytes + name "r1" padded to 24
        buffer.putShort((short) 24).putShort((short) 2).putInt(bases.length()).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        buffer.put("r1".getBytes(StandardCharsets.US_ASCII)).put(new byte[6]);
        // One two-byte value per flow, four flows, as declared in the common header.
        for (int i = 0; i < 4; i++) {
            buffer.putShort((short) 100);
        }
        // The flow index bytes, one per base, are followed by the bases and then one quality byte
        // per base; the last base has quality 34.
        buffer.put(new byte[]{1, 1, 1, 1, 0});
        buffer.put(bases.getBytes(StandardCharsets.US_ASCII));
        buffer.put(new byte[]{30, 31, 32, 33, 34});
        int dataBytes = 3 * bases.length() + 4 * 2;
        // The read data is 3 × 5 + 8 = 23 bytes, so (8 − 23 % 8) % 8 = 1 padding byte brings it to
        // 24. The outer % 8 gives 0 when the data already ends on an 8-byte boundary.
        buffer.put(new byte[(8 - dataBytes % 8) % 8]);
        byte[] contents = Arrays.copyOf(buffer.array(), buffer.position());
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.nextGenSequencing.NextGenSequencingPlugin().getDocumentFileImporters()[0], "reads.sff", contents);
        assertEquals(1, documents.size());
        DefaultNucleotideGraphSequence read = (DefaultNucleotideGraphSequence) documents.get(0);
        assertEquals("r1", read.getName());
        assertEquals("ACGTT", read.getSequenceString());
        assertEquals(34, read.getSequenceQuality(4));
    }

    @Test
    public void wigImporterReadsVariableStepTrackWhenEnabled() throws Exception {
        java.util.prefs.Preferences preferences = com.nordedex.geneious.publicapi.plugin.UserEditablePreferences.getUserEditablePreferences();
        // The WIG importer is switched on through a user preference. The preference is removed in
        // finally so it does not leak into other tests or later runs.
        preferences.putBoolean("Experimental.enableWigImport", true);
        try {
            DocumentFileImporter[] importers = new com.nordedex.plugins.wigimporter.WigImporterPlugin().getDocumentFileImporters();
            List<PluginDocument> documents = importWith(importers[0], "cov.wig",
                    "track type=wiggle_0 name=cov\nvariableStep chrom=chr1 span=1\n1 5.0\n3 7.0\n8 2.0\n");
            SequenceDocument sequence = (SequenceDocument) documents.get(0);
            assertEquals("chr1", sequence.getName());
            assertEquals(8, sequence.getSequenceLength());
        } finally {
            preferences.remove("Experimental.enableWigImport");
        }
    }

    @Test
    public void bedImporterReadsAnnotations() throws Exception {
        File bed = folder.newFile("feat.bed");
        // Two features on chr1 in 0-based, half-open BED form. The FASTA file holds chr1's 12
        // bases under the same name.
        Files.write(bed.toPath(), "chr1\t1\t5\tfeat1\t0\t+\nchr1\t6\t9\tfeat2\t0\t-\n".getBytes(StandardCharsets.UTF_8));
        File fasta = folder.newFile("chr1.fasta");
        Files.write(fasta.toPath(), ">chr1\nACGTACGTACGT\n".getBytes(StandardCharsets.UTF_8));
        List<PluginDocument> documents = new ArrayList<>();
        // importing the BED file together with the file holding its sequence needs no "find sequences" dialog
        new com.nordedex.plugins.bedimporter.BedImporterPlugin().getDocumentFileImporters()[0]
                .importDocumentsFromMultipleFiles(Arrays.asList(bed, fasta), collectInto(documents), ProgressListener.EMPTY);
        assertEquals(1, documents.size());
        SequenceDocument sequence = (SequenceDocument) documents.get(0);
        assertEquals("chr1", sequence.getName());
        assertEquals(2, sequence.getSequenceAnnotations().size());
        // The annotations are found by name, so their order on the sequence is not assumed.
        SequenceAnnotation feat1 = sequence.getSequenceAnnotations().stream().filter(a -> a.getName().equals("feat1")).findFirst().get();
        assertEquals(2, feat1.getInterval().getMinimumIndex()); // BED start 1 is 0-based
        assertEquals(5, feat1.getInterval().getMaximumIndex());
    }

    @Test
    public void bedExporterWritesAnnotations() throws Exception {
        String text = read(exportWith(new com.nordedex.plugins.bedimporter.BedImporterPlugin().getDocumentFileExporters()[0], "out.bed", annotatedSequence()));
        // g1 at 2..5 is written as start 1 and end 5: the start drops by one to 0-based, the end
        // stays because BED ends are exclusive.
        assertTrue(text, text.contains("seq1\t1\t5\tg1"));
    }

    // ---- reads and qualities

    @Test
    public void fastqExporterWritesReadsWithQualities() throws Exception {
        GeneiousPlugin plugin = new com.nordedex.plugins.fileimportexport.fastqExporter.FastqExporterPlugin();
        // Exporter index 1 writes plain FASTQ. Quality 40 plus the Phred offset 33 gives character
        // 73, "I", once for each of the four bases.
        String text = read(exportWith(plugin.getDocumentFileExporters()[1], "out.fastq", qualityRead("r1", "ACGT", 40)));
        assertEquals("@r1\nACGT\n+\nIIII", text.trim());
    }

    @Test
    public void compressedFastqExporterWritesGzip() throws Exception {
        GeneiousPlugin plugin = new com.nordedex.plugins.fileimportexport.fastqExporter.FastqExporterPlugin();
        File file = exportWith(plugin.getDocumentFileExporters()[0], "out.fastq.gz", qualityRead("r1", "ACGT", 30));
        // Exporter index 0 writes gzip. Quality 30 plus 33 is 63, "?".
        assertEquals("@r1\nACGT\n+\n????", readGzip(file).trim());
    }

    private static DefaultSequenceListDocument pairedReads() {
        List<NucleotideSequenceDocument> reads = new ArrayList<>();
        reads.add(qualityRead("p/1", "AACC", 40));
        reads.add(qualityRead("p/2", "GGTT", 40));
        reads.add(qualityRead("single", "ACAC", 40));
        DefaultSequenceListDocument list = DefaultSequenceListDocument.forNucleotideSequences(reads);
        // The manager covers all three reads and pairs reads 0 and 1 as mates; read 2 has no mate.
        list.setPairedReadsManager(new PairedReadManager(3).setMates(0, 1, 300));
        return list;
    }

    @Test
    public void pairedFastqExporterWritesMatesToTwoFiles() throws Exception {
        GeneiousPlugin plugin = new com.nordedex.plugins.fileimportexport.fastqExporter.FastqExporterPlugin();
        // Exporter index 3 splits the output by pairing. From the base name "pairs.fastq" it
        // derives pairs1.fastq, pairs2.fastq and pairsUnpaired.fastq in the same folder.
        exportWith(plugin.getDocumentFileExporters()[3], "pairs.fastq", pairedReads());
        assertEquals("@p/1\nAACC\n+\nIIII", read(new File(folder.getRoot(), "pairs1.fastq")).trim());
        // the second mate faces the other way (negative expected distance), so it is written back reverse complemented
        assertEquals("@p/2 (reversed)\nAACC\n+\nIIII", read(new File(folder.getRoot(), "pairs2.fastq")).trim());
        assertTrue(read(new File(folder.getRoot(), "pairsUnpaired.fastq")).startsWith("@single"));
    }

    @Test
    public void compressedPairedFastaExporterWritesGzippedFasta() throws Exception {
        GeneiousPlugin plugin = new com.nordedex.plugins.fileimportexport.fastqExporter.FastqExporterPlugin();
        // Exporter index 4 writes gzipped FASTA with the same split. The FASTA header of the
        // second mate carries no "(reversed)" suffix, though its bases are still reverse
        // complemented.
        exportWith(plugin.getDocumentFileExporters()[4], "pairs.fasta.gz", pairedReads());
        assertEquals(">p/1\nAACC", readGzip(new File(folder.getRoot(), "pairs1.fasta.gz")).trim());
        assertEquals(">p/2\nAACC", readGzip(new File(folder.getRoot(), "pairs2.fasta.gz")).trim());
    }

    @Test
    public void qualExporterWritesQualityScores() throws Exception {
        File file = exportWith(new com.nordedex.plugins.qualExport.qualExportPlugin().getDocumentFileExporters()[0], "out.qual", qualityRead("r1", "ACGT", 25));
        String text = read(file);
        assertTrue(text, text.startsWith(">r1"));
        // Qualities are written as numbers separated by spaces under a FASTA-style header.
        assertTrue(text, text.contains("25 25 25 25"));
    }

    // ---- CSV, GFF, JSON, Endnote, PDF, text

    @Test
    public void csvExporterWritesOneRowPerDocument() throws Exception {
        DocumentFileExporter exporter = new com.nordedex.plugins.fileimportexport.csvExporter.CSVExportPlugin().getDocumentFileExporters()[0];
        AnnotatedPluginDocument[] documents = DocumentUtilities.createAnnotatedPluginDocuments(
                new DefaultNucleotideSequence("first", "ACGT"), new DefaultNucleotideSequence("second", "GG")).toArray(new AnnotatedPluginDocument[0]);
        Options options = exporter.getOptions(documents);
        // getPanel is called so the exporter's field list exists before export. Without it, the
        // rows would not contain the fields checked below.
        options.getPanel(); // the export dialog builds the field list before the export runs
        File file = new File(folder.getRoot(), "out.csv");
        exporter.export(file, documents, ProgressListener.EMPTY, options);
        String text = read(file);
        // The split accepts both line-ending styles. Three lines are a header plus one row per
        // document.
        String[] lines = text.trim().split("\r?\n");
        assertEquals(text, 3, lines.length);
        assertTrue(text, lines[1].contains("first"));
        assertTrue(text, lines[2].contains("second"));
    }

    @Test
    public void gffExporterWritesNothingWithoutProLicence() throws Exception {
        // The exporter must leave out.gff absent; only the file's absence is checked.
        File file = exportWith(new com.nordedex.plugins.gff.GFFImportExportPlugin().getDocumentFileExporters()[0], "out.gff", annotatedSequence());
        assertFalse(file.exists());
    }

    @Test
    public void jsonSequenceAndAnnotationsExporterWritesSequence() throws Exception {
        // JSON exporter index 1 writes both the sequence and its annotations.
        String text = read(exportWith(new com.nordedex.plugins.jsonimportexport.JsonImportExportPlugin().getDocumentFileExporters()[1], "out.json", annotatedSequence()));
        assertTrue(text, text.contains("ACGTACGTAC"));
        assertTrue(text, text.contains("g1"));
    }

    @Test
    public void jsonAnnotationsExporterWritesAnnotations() throws Exception {
        // Index 0 writes annotations only; the bases must not appear.
        String text = read(exportWith(new com.nordedex.plugins.jsonimportexport.JsonImportExportPlugin().getDocumentFileExporters()[0], "out.json", annotatedSequence()));
        assertTrue(text, text.contains("g1"));
        assertFalse(text, text.contains("ACGTACGTAC"));
    }

    @Test
    public void jsonAlignmentExporterWritesAlignment() throws Exception {
        // Index 2 writes alignments, keeping the gap character and the row names.
        String text = read(exportWith(new com.nordedex.plugins.jsonimportexport.JsonImportExportPlugin().getDocumentFileExporters()[2], "out.json", alignment("aln")));
        assertTrue(text, text.contains("ACGT-A"));
        assertTrue(text, text.contains("seqB"));
    }

    @Test
    public void jsonFieldsExporterWritesDocumentFields() throws Exception {
        // Index 3 writes document fields; the name appears as one of them.
        String text = read(exportWith(new com.nordedex.plugins.jsonimportexport.JsonImportExportPlugin().getDocumentFileExporters()[3], "out.json", new DefaultNucleotideSequence("fieldy", "ACGT")));
        assertTrue(text, text.contains("fieldy"));
    }

    @Test
    public void jsonTreeExporterWritesPhylogeny() throws Exception {
        com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument imported = (com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument)
                importWith(new com.nordedex.plugins.fileimportexport.NewickImporter.NewickImporterExporterPlugin().getDocumentFileImporters()[0], "tree.newick", "((A:1,B:1):1,C:2);\n").get(0);
        List<jebl.evolution.sequences.Sequence> sequences = new ArrayList<>();
        for (String taxon : new String[]{"A", "B", "C"}) {
            // One four-base sequence per taxon, in the order A, B, C, so each sequence's index
            // matches its taxon.
            sequences.add(new jebl.evolution.sequences.BasicSequence(jebl.evolution.sequences.SequenceType.NUCLEOTIDE, jebl.evolution.taxa.Taxon.getTaxon(taxon), "ACGT"));
        }
        com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument phylogeny =
                new com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument(imported.getTrees(), sequences, "phylo", "", null, false);
        // JSON exporter index 4 takes a phylogeny document that combines the trees with these
        // sequences.
        String text = read(exportWith(new com.nordedex.plugins.jsonimportexport.JsonImportExportPlugin().getDocumentFileExporters()[4], "out.json", phylogeny));
        assertTrue(text, text.contains("\"name\":\"C\""));
        // The tree string uses indices instead of names: A, B and C become 0, 1 and 2, in the
        // order of the sequence list. It carries the "[&R]" prefix and one-decimal branch lengths.
        // The names appear elsewhere in the JSON.
        assertTrue(text, text.contains("\"trees\":[\"[&R]((0:1.0,1:1.0):1.0,2:2.0);\"]"));
    }

    @Test
    public void jsonSequenceViewerExporterWritesSequence() throws Exception {
        String text = read(exportWith(new com.nordedex.plugins.jsonimportexport.JsonImportExportPlugin().getDocumentFileExporters()[5], "out.json", annotatedSequence()));
        assertTrue(text, text.contains("ACGTACGTAC"));
    }

    @Test
    public void jsonImporterReadsSequencesWithAnnotations() throws Exception {
        // One nucleotide sequence, marked circular, with one gene at 2..5 on the forward strand;
        // the metadata is empty.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.jsonimportexport.JsonImportExportPlugin().getDocumentFileImporters()[0], "seqs.json",
                "[ {\"sequence\" : {\"name\" : \"seq1\", \"sequence\" : \"ACGTACGTAC\", \"circular\" : true, \"sequenceType\" : \"Nucleotide\"},\n"
                        + "   \"annotations\" : [ {\"name\" : \"g1\", \"type\" : \"gene\", \"intervals\" : [ {\"min\" : 2, \"max\" : 5, \"direction\" : \"Right\"} ], \"qualifiers\" : [ ]} ],\n"
                        + "   \"metadata\" : { } } ]\n");
        assertEquals(1, documents.size());
        SequenceDocument sequence = (SequenceDocument) documents.get(0);
        assertEquals("seq1", sequence.getName());
        assertEquals("ACGTACGTAC", sequence.getSequenceString());
        assertTrue(sequence.isCircular());
        SequenceAnnotation gene = sequence.getSequenceAnnotations().get(0);
        assertEquals("g1", gene.getName());
        assertEquals(2, gene.getInterval().getMinimumIndex());
        assertEquals(5, gene.getInterval().getMaximumIndex());
    }

    /**
     * One journal-article record with two authors, a title, a journal name, volume, pages and
     * year.
     */
    private static final String ENDNOTE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml><records><record>"
            + "<ref-type name=\"Journal Article\">17</ref-type>"
            + "<contributors><authors><author><style>Smith, J.</style></author><author><style>Jones, K.</style></author></authors></contributors>"
            + "<titles><title><style>Tiny genomes</style></title></titles>"
            + "<periodical><full-title><style>J Small</style></full-title></periodical>"
            + "<volume><style>7</style></volume><pages><style>1-2</style></pages>"
            + "<dates><year><style>2001</style></year></dates>"
            + "</record></records></xml>\n";

    @Test
    public void endnoteImporterReadsJournalArticle() throws Exception {
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.endnoteImporter.EndnotePlugin().getDocumentFileImporters()[0], "lib.xml", ENDNOTE);
        assertEquals(1, documents.size());
        com.nordedex.geneious.publicapi.documents.types.PublicationDocument publication = (com.nordedex.geneious.publicapi.documents.types.PublicationDocument) documents.get(0);
        assertEquals("Tiny genomes", publication.getTitle());
        // Both author elements have to become separate authors.
        assertEquals(2, publication.getAuthors().size());
    }

    @Test
    public void endnoteExporterWritesImportedPublication() throws Exception {
        GeneiousPlugin endnote = new com.nordedex.plugins.endnoteImporter.EndnotePlugin();
        PluginDocument publication = importWith(endnote.getDocumentFileImporters()[0], "lib.xml", ENDNOTE).get(0);
        File file = exportWith(endnote.getDocumentFileExporters()[0], "out.xml", publication);
        // The export is judged by reimporting it: the title has to survive the round trip.
        List<PluginDocument> back = importWith(endnote.getDocumentFileImporters()[0], "back.xml", Files.readAllBytes(file.toPath()));
        assertEquals("Tiny genomes", ((com.nordedex.geneious.publicapi.documents.types.PublicationDocument) back.get(0)).getTitle());
    }

    static byte[] tinyPdf() {
        // Four objects: the catalog, the page tree, one 10-by-10 page, and an info dictionary
        // holding the title and author the importer reads.
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 10 10] >>",
                "<< /Title (Tiny paper) /Author (Smith) >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The cross-reference table has 5 entries: the free object 0 plus the four objects. Each
        // entry's offset is written as 10 zero-padded digits.
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each offset is the length of the PDF text before the object is appended. Object 1
            // therefore starts at 9, right after the 9-character "%PDF-1.4\n".
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        // The trailer names object 1 as the root and object 4 as the info dictionary. startxref
        // gives the byte offset where "xref" begins.
        pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R /Info 4 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        // US-ASCII keeps one byte per character, so the character offsets above are also byte
        // offsets.
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void pdfImporterReadsDocumentInformation() throws Exception {
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.PDFdocument.PDFImporterPlugin().getDocumentFileImporters()[0], "paper.pdf", tinyPdf());
        // The name keeps the file's extension, while the title from the info dictionary becomes
        // the description and the author a field.
        assertEquals("paper.pdf", documents.get(0).getName());
        assertEquals("Tiny paper", documents.get(0).getDescription());
        assertEquals("Smith", documents.get(0).getFieldValue("author"));
    }

    @Test
    public void pdfExporterWritesImportedPdf() throws Exception {
        GeneiousPlugin pdf = new com.nordedex.plugins.PDFdocument.PDFImporterPlugin();
        PluginDocument imported = importWith(pdf.getDocumentFileImporters()[0], "paper.pdf", tinyPdf()).get(0);
        File file = exportWith(pdf.getDocumentFileExporters()[0], "out.pdf", imported);
        // The output is read as text only to check the "%PDF-" start. Reimporting it checks that
        // the info dictionary was kept.
        assertTrue(read(file).startsWith("%PDF-"));
        assertEquals("Tiny paper", importWith(pdf.getDocumentFileImporters()[0], "back.pdf", Files.readAllBytes(file.toPath())).get(0).getDescription());
    }

    @Test
    public void textImporterKeepsPlainText() throws Exception {
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.textImporter.TextImporterPlugin().getDocumentFileImporters()[0], "notes.txt", "line one\nline <two>\n");
        assertEquals("notes.txt", documents.get(0).getName());
        // The text has to stay exactly as written, with "<two>" not escaped and the trailing
        // newline kept.
        assertEquals("line one\nline <two>\n", ((com.nordedex.geneious.publicapi.implementations.TextDocument) documents.get(0)).getText());
    }

    @Test
    public void htmlImporterNamesDocumentWithoutExtension() throws Exception {
        // Importer index 1 treats the file as HTML: the extension is dropped from the name and the
        // markup is kept in the document's HTML.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.textImporter.TextImporterPlugin().getDocumentFileImporters()[1], "page.html", "<html><body><b>bold</b></body></html>");
        assertEquals("page", documents.get(0).getName());
        assertTrue(documents.get(0).toHTML().contains("<b>bold</b>"));
    }

    @Test
    public void textExporterWritesImportedText() throws Exception {
        GeneiousPlugin text = new com.nordedex.plugins.textImporter.TextImporterPlugin();
        PluginDocument imported = importWith(text.getDocumentFileImporters()[0], "notes.txt", "alpha\nbeta\n").get(0);
        // The exported text has to match the imported text byte for byte, including the final
        // newline.
        assertEquals("alpha\nbeta\n", read(exportWith(text.getDocumentFileExporters()[0], "out.txt", imported)));
    }

    @Test
    public void newTextDocumentOperationMakesNamedEmptyText() throws Exception {
        DocumentOperation operation = new com.nordedex.plugins.textImporter.TextImporterPlugin().getDocumentOperations()[0];
        Options options = operation.getOptions(new AnnotatedPluginDocument[0]);
        options.setValue("name", "Shopping");
        // No documents are selected; the new document comes only from the "name" option.
        List<AnnotatedPluginDocument> result = operation.performOperation(new AnnotatedPluginDocument[0], ProgressListener.EMPTY, options);
        assertEquals(1, result.size());
        assertEquals("Shopping", result.get(0).getName());
        // The new text document starts empty.
        assertEquals("", ((com.nordedex.geneious.publicapi.implementations.TextDocument) result.get(0).getDocument()).getText());
    }

    @Test
    public void batchExportOperationWritesOneFilePerDocument() throws Exception {
        DocumentOperation operation = new com.nordedex.plugins.fileimportexport.batchexport.BatchExportPlugin().getDocumentOperations()[0];
        AnnotatedPluginDocument[] documents = DocumentUtilities.createAnnotatedPluginDocuments(alignment("aln1"), alignment("aln2")).toArray(new AnnotatedPluginDocument[0]);
        Options options = operation.getOptions(documents);
        // "mega" is the chosen export format. The target folder does not exist yet, so the
        // operation has to create it.
        options.setStringValue("fileFormat", "mega");
        File target = new File(folder.getRoot(), "batch");
        options.setStringValue("folder", target.getAbsolutePath());
        operation.performOperation(documents, ProgressListener.EMPTY, options);
        // Each document gets its own file, named after the document with the format's ".meg"
        // extension.
        assertTrue(read(new File(target, "aln1.meg")).toLowerCase().startsWith("#mega"));
        assertTrue(read(new File(target, "aln2.meg")).contains("ACGTTA"));
    }

    // ---- chromatograms (SCF/ABI importer, CAF importer, SCF and ABI exporters)

    /** An SCF version 2 trace: one peak per base in the base's channel, 10 samples apart; base i has quality 30 + i. */
    private static byte[] tinyScf() {
        // For "ACGT", each channel gets one peak, at samples 5, 15, 25 and 35.
        return scf("ACGT");
    }

    static byte[] scf(String bases) {
        // 10 samples per base. Four channels of two-byte samples fill the trace block, and each
        // base record is 12 bytes. For "ACGT": samples 40, basesOffset 128 + 320 = 448,
        // commentsOffset 448 + 48 = 496, total 496 + 11 = 507 bytes.
        int samples = 10 * bases.length();
        byte[] comments = "MODL=tiny\n\0".getBytes(StandardCharsets.US_ASCII);
        int samplesOffset = 128;
        int basesOffset = samplesOffset + samples * 4 * 2;
        int commentsOffset = basesOffset + bases.length() * 12;
        ByteBuffer buffer = ByteBuffer.allocate(commentsOffset + comments.length);
        buffer.put(".scf".getBytes(StandardCharsets.US_ASCII));
        // Header fields after the ".scf" magic: sample count and offset, base count, two zero
        // ints, then the base offset. ByteBuffer writes them big-endian.
        buffer.putInt(samples).putInt(samplesOffset).putInt(bases.length()).putInt(0).putInt(0).putInt(basesOffset);
        buffer.putInt(comments.length).putInt(commentsOffset).put("2.00".getBytes(StandardCharsets.US_ASCII));
        // The 2 matches the two-byte samples written below. Header bytes not written stay zero up
        // to offset 128, where the samples start.
        buffer.putInt(2).putInt(0).putInt(0).putInt(0);
        buffer.position(samplesOffset);
        for (int x = 0; x < samples; x++) {
            for (int channel = 0; channel < 4; channel++) { // A, C, G, T
                int value = 0;
                for (int i = 0; i < bases.length(); i++) {
                    if ("ACGT".indexOf(bases.charAt(i)) == channel) {
                        // Each peak drops by 150 per sample from 1000. At a distance of 7 the
                        // value would be −50, and taking the maximum with 0 keeps it at 0. Where
                        // two peaks of the same channel overlap, the higher value wins.
                        value = Math.max(value, 1000 - 150 * Math.abs(x - (5 + 10 * i)));
                    }
                }
                buffer.putShort((short) value);
            }
        }
        // Each base record is the peak position (4 bytes), one byte per channel with 30 + i only
        // in the called base's channel, the base letter, and 3 zero bytes.
        for (int i = 0; i < bases.length(); i++) {
            buffer.putInt(5 + 10 * i);
            for (int channel = 0; channel < 4; channel++) {
                buffer.put((byte) ("ACGT".indexOf(bases.charAt(i)) == channel ? 30 + i : 0));
            }
            buffer.put((byte) bases.charAt(i)).put(new byte[3]);
        }
        buffer.put(comments);
        return buffer.array();
    }

    @Test
    public void chromatogramImporterReadsScfTrace() throws Exception {
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.abi.ChromatographPlugin().getDocumentFileImporters()[0], "tiny.scf", tinyScf());
        DefaultNucleotideGraphSequence trace = (DefaultNucleotideGraphSequence) documents.get(0);
        assertEquals("ACGT", trace.getSequenceString());
        // Base 3 has quality 30 + 3 = 33, and base 2 peaks at sample 5 + 10 × 2 = 25.
        assertEquals(33, trace.getSequenceQuality(3));
        assertEquals(25, trace.getChromatogramPositionForResidue(2));
        // The imported trace must refer to exactly one other document.
        assertEquals(1, trace.getReferencedDocumentUrns().size());
    }

    @Test
    public void scfExporterWritesOriginalTraceOfImportedChromatogram() throws Exception {
        GeneiousPlugin plugin = new com.nordedex.plugins.abi.ChromatographPlugin();
        PluginDocument trace = importWith(plugin.getDocumentFileImporters()[0], "tiny.scf", tinyScf()).get(0);
        File file = exportWith(plugin.getDocumentFileExporters()[0], "out.scf", trace);
        // Exporter index 0 has to write the original SCF bytes unchanged; a freshly built fixture
        // can be compared because the builder is deterministic.
        assertTrue(Arrays.equals(tinyScf(), Files.readAllBytes(file.toPath())));
    }

    /**
     * An ABIF file as sequencers write it: DATA 1..12 in directory order (9..12 the analysed channels in FWO_ order),
     * basecalls, peak locations and qualities twice (edited and as called), the directory at the end.
     */
    private static byte[] abif(String bases) {
        int samples = 10 * bases.length();
        // Each entry holds the tag, number, element type, element size, element count and data, in
        // the order the directory needs them.
        List<Object[]> entries = new ArrayList<>(); // tag, number, element type, element size, count, data
        for (int number = 1; number <= 12; number++) {
            // DATA 1 to 8 hold a single zero sample each. Only 9 to 12 hold traces, for G, A, T
            // and C in that order, which FWO_ records.
            short[] data = new short[number <= 8 ? 1 : samples];
            if (number > 8) {
                char channelBase = "GATC".charAt(number - 9);
                for (int i = 0; i < bases.length(); i++) {
                    if (bases.charAt(i) == channelBase) {
                        for (int x = 0; x < samples; x++) {
                            data[x] = (short) Math.max(data[x], 1000 - 150 * Math.abs(x - (5 + 10 * i)));
                        }
                    }
                }
            }
            entries.add(new Object[]{"DATA", number, 4, 2, data.length, data});
        }
        // The FWO_ value is the four bytes "GATC", naming the channel base for DATA 9 to 12.
        entries.add(new Object[]{"FWO_", 1, 2, 1, 4, "GATC".getBytes(StandardCharsets.US_ASCII)});
        short[] locations = new short[bases.length()];
        byte[] qualities = new byte[bases.length()];
        for (int i = 0; i < bases.length(); i++) {
            locations[i] = (short) (5 + 10 * i);
            qualities[i] = (byte) (30 + i);
        }
        // PBAS, PCON and PLOC are each written with numbers 1 and 2, holding the same basecalls,
        // qualities and peak locations.
        for (int number = 1; number <= 2; number++) {
            entries.add(new Object[]{"PBAS", number, 2, 1, bases.length(), bases.getBytes(StandardCharsets.US_ASCII)});
            entries.add(new Object[]{"PCON", number, 2, 1, bases.length(), qualities});
            entries.add(new Object[]{"PLOC", number, 4, 2, bases.length(), locations});
        }
        // The data area starts at 128, after the header. The 100000-byte buffer is trimmed when
        // returned.
        ByteBuffer data = ByteBuffer.allocate(100000);
        ByteBuffer directory = ByteBuffer.allocate(28 * entries.size());
        data.position(128);
        for (Object[] entry : entries) {
            byte[] bytes;
            if (entry[5] instanceof short[]) {
                ByteBuffer shorts = ByteBuffer.allocate(2 * ((short[]) entry[5]).length);
                for (short value : (short[]) entry[5]) {
                    shorts.putShort(value);
                }
                bytes = shorts.array();
            } else {
                bytes = (byte[]) entry[5];
            }
            // Each directory entry is 28 bytes: tag, number, element type, element size, count and
            // data size (4 + 4 + 2 + 2 + 4 + 4), then 4 bytes of value or offset, then a zero int.
            directory.put(((String) entry[0]).getBytes(StandardCharsets.US_ASCII)).putInt((Integer) entry[1])
                    .putShort(((Integer) entry[2]).shortValue()).putShort(((Integer) entry[3]).shortValue())
                    .putInt((Integer) entry[4]).putInt(bytes.length);
            // Values of four bytes or fewer sit in the entry itself, padded with zeros to 4 bytes;
            // larger values go to the data area and the entry stores their offset. The one-short
            // DATA 1..8 and FWO_ fit inline; the eight-base PBAS does not.
            if (bytes.length <= 4) {
                directory.put(Arrays.copyOf(bytes, 4));
            } else {
                directory.putInt(data.position());
                data.put(bytes);
            }
            directory.putInt(0);
        }
        // The directory goes right after the data, so its offset is the data area's end.
        int directoryOffset = data.position();
        data.put(directory.array());
        data.position(0);
        // The header is written last at offset 0, once the directory's offset is known. It holds
        // "ABIF", a version, and a "tdir" entry giving the directory's element size 28, its entry
        // count (19 here), its byte size and its offset.
        data.put("ABIF".getBytes(StandardCharsets.US_ASCII)).putShort((short) 101);
        data.put("tdir".getBytes(StandardCharsets.US_ASCII)).putInt(1).putShort((short) 1023).putShort((short) 28)
                .putInt(entries.size()).putInt(28 * entries.size()).putInt(directoryOffset).putInt(0);
        return Arrays.copyOf(data.array(), directoryOffset + 28 * entries.size());
    }

    @Test
    public void chromatogramImporterReadsAbiTrace() throws Exception {
        // For "ACGTTGCA": 8 bases, 80 samples and 19 directory entries.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.abi.ChromatographPlugin().getDocumentFileImporters()[0], "eight.ab1", abif("ACGTTGCA"));
        DefaultNucleotideGraphSequence trace = (DefaultNucleotideGraphSequence) documents.get(0);
        assertEquals("ACGTTGCA", trace.getSequenceString());
        // Base 5 has quality 30 + 5 = 35, and base 4 peaks at 5 + 10 × 4 = 45.
        assertEquals(35, trace.getSequenceQuality(5));
        assertEquals(45, trace.getChromatogramPositionForResidue(4));
        assertEquals(1000, trace.getChromatogramValue(0, 5)); // the A channel peaks at the first base
    }

    @Test
    public void abiExporterWritesNewAbiFileThatImportsBack() throws Exception {
        GeneiousPlugin plugin = new com.nordedex.plugins.abi.ChromatographPlugin();
        // The trace is imported from SCF, so exporter index 1 has to build a new ABIF file and
        // cannot copy a source.
        PluginDocument trace = importWith(plugin.getDocumentFileImporters()[0], "eight.scf", scf("ACGTTGCA")).get(0);
        byte[] abi = Files.readAllBytes(exportWith(plugin.getDocumentFileExporters()[1], "out.ab1", trace).toPath());
        assertEquals("ABIF", new String(abi, 0, 4, StandardCharsets.US_ASCII));
        DefaultNucleotideGraphSequence back = (DefaultNucleotideGraphSequence) importWith(plugin.getDocumentFileImporters()[0], "back.ab1", abi).get(0);
        assertEquals("ACGTTGCA", back.getSequenceString());
        // The values checked after reimport are those the SCF fixture set: base 6 has quality 36
        // and base 2 peaks at 25.
        assertEquals(36, back.getSequenceQuality(6));
        assertEquals(25, back.getChromatogramPositionForResidue(2));
        assertEquals(1000, back.getChromatogramValue(0, 5)); // the A peak of the first base
    }

    @Test
    public void abiExporterWritesOriginalSourceOfImportedAbiTrace() throws Exception {
        GeneiousPlugin plugin = new com.nordedex.plugins.abi.ChromatographPlugin();
        PluginDocument trace = importWith(plugin.getDocumentFileImporters()[0], "eight.ab1", abif("ACGTTGCA")).get(0);
        DocumentFileExporter exporter = plugin.getDocumentFileExporters()[1];
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(trace)};
        Options options = exporter.getOptions(documents);
        // With "originalSource" the exporter has to write the imported ABIF bytes unchanged, which
        // the comparison with a freshly built fixture checks.
        options.setStringValue("exportMethod", "originalSource");
        File file = new File(folder.getRoot(), "out.ab1");
        exporter.export(file, documents, ProgressListener.EMPTY, options);
        assertTrue(Arrays.equals(abif("ACGTTGCA"), Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cafImporterBuildsContigFromReads() throws Exception {
        // The contig has 8 bases, built from r1 at contig positions 1..6 and r2 at 3..8; each read
        // uses its own bases 1..6.
        String caf = "Sequence : Contig1\nIs_contig\nAssembled_from r1 1 6 1 6\nAssembled_from r2 3 8 1 6\n\n"
                + "DNA : Contig1\nACGTACGT\n\n"
                + "Sequence : r1\nIs_read\n\nDNA : r1\nACGTAC\n\n"
                + "Sequence : r2\nIs_read\n\nDNA : r2\nGTACGT\n";
        // Importer index 1 of the chromatograph plugin reads CAF.
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.abi.ChromatographPlugin().getDocumentFileImporters()[1], "two.caf", caf);
        assertEquals(1, documents.size());
        SequenceAlignmentDocument contig = (SequenceAlignmentDocument) documents.get(0);
        assertEquals(3, contig.getNumberOfSequences());
        assertEquals("ACGTACGT", contig.getSequence(0).getSequenceString());
        assertEquals("r2", contig.getSequence(2).getName());
        // Sequence 0 is the contig itself. r2 starts at contig position 3, so two leading gaps are
        // added: "--GTACGT".
        assertEquals("--GTACGT", contig.getSequence(2).getSequenceString());
    }
}
