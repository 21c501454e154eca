/*
 * Imports MAQ mapview text through the plugin's first importer and checks the contig it builds.
 * Each import writes a one-chromosome FASTA file, chr1.fa, next to the reads file, and the
 * contig's reference row comes from that sequence. Read lines are assembled as tab-separated
 * fields by the line helpers. The callback requires documents to arrive already annotated. The
 * tests cover insertion and deletion columns, mate pairing and rejection of a bad strand field.
 */
package com.nordedex.plugins.maqImportExport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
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
import static org.junit.Assert.fail;

public class MaqImportAndExportPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Single-read form: the insert size is 0.
     */
    private static String line(String name, int position, String strand, int flags, int indelOffset, int indelSize, String bases) {
        return line(name, position, strand, 0, flags, indelOffset, indelSize, bases);
    }

    /**
     * Field order is name, chromosome chr1, position, strand, insert size, flags, indel offset,
     * indel size, five zero columns, read length, bases, and a quality string of one 'I' per base,
     * ending with a newline.
     */
    private static String line(String name, int position, String strand, int insertSize, int flags, int indelOffset, int indelSize, String bases) {
        StringBuilder quality = new StringBuilder();
        for (int i = 0; i < bases.length(); i++) {
            quality.append('I');
        }
        return name + "\tchr1\t" + position + "\t" + strand + "\t" + insertSize + "\t" + flags + "\t" + indelOffset + "\t" + indelSize
                + "\t0\t0\t0\t0\t0\t" + bases.length() + "\t" + bases + "\t" + quality + "\n";
    }

    /**
     * Both files are created with newFile, so this helper can run only once per test. A document
     * passed to the plain PluginDocument overload fails the test.
     */
    private List<AnnotatedPluginDocument> importMaq(String contents) throws Exception {
        Files.write(folder.newFile("chr1.fa").toPath(), ">chr1\nACGTACGTTTGGCCAATTGG\n".getBytes(StandardCharsets.UTF_8));
        File file = folder.newFile("reads.map.txt");
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        DocumentFileImporter importer = new MaqImportAndExportPlugin().getDocumentFileImporters()[0];
        final List<AnnotatedPluginDocument> documents = new ArrayList<>();
        importer.importDocuments(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                fail("contigs are handed over annotated");
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                documents.add(annotatedPluginDocument);
                return annotatedPluginDocument;
            }
        }, ProgressListener.EMPTY);
        return documents;
    }

    @Test
    public void mapviewFileBecomesContigWithInsertionColumns() throws Exception {
        List<AnnotatedPluginDocument> documents = importMaq(
                line("r1", 1, "+", 0, 0, 0, "ACGTACGT")
                + line("r2", 5, "-", 0, 0, 0, "ACGTTTGG")
                + line("r3", 11, "+", 130, 3, 2, "GGCAACAAT")
                + line("r4", 9, "+", 130, 2, -2, "TTCC"));

        // r3 starts at position 11 with a 2-base insertion after 3 bases. Its AA lands in new
        // columns 13 and 14, so the 20-base reference grows to 22 with "--" there and every other
        // row gets gaps in those columns. r4's size of -2 after 2 bases deletes the reference GG,
        // giving TT--C.
        assertEquals(1, documents.size());
        SequenceAlignmentDocument contig = (SequenceAlignmentDocument) documents.get(0).getDocument();
        assertEquals("chr1 Contig", contig.getName());
        assertEquals(5, contig.getNumberOfSequences());
        assertEquals("ACGTACGTTTGGC--CAATTGG", contig.getSequence(0).getSequenceString());
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < 5; i++) {
            rows.add(contig.getSequence(i).getName() + "=" + contig.getSequence(i).getSequenceString());
        }
        assertTrue(rows.toString(), rows.contains("r1=ACGTACGT--------------"));
        assertTrue(rows.toString(), rows.contains("r3=----------GGCAACAAT---"));
        // Minus-strand reads get " (reversed)" appended to the name; r2's bases appear as written,
        // from column 4 for position 5.
        assertTrue(rows.toString(), rows.contains("r2 (reversed)=----ACGTTTGG----------"));
        assertTrue(rows.toString(), rows.contains("r4=--------TT--C--C------"));
    }

    @Test
    public void matesBecomePairedReads() throws Exception {
        // Mates are two lines with flags 18 and insert sizes 14 and -14. Row order in the contig
        // is not fixed, so the test first finds which row holds p/1 and then checks that each mate
        // index points at the other row.
        List<AnnotatedPluginDocument> documents = importMaq(
                line("p/1", 2, "+", 14, 18, 0, 0, "CGTACG")
                + line("p/2", 10, "-", -14, 18, 0, 0, "TGGCCA"));

        SequenceAlignmentDocument contig = (SequenceAlignmentDocument) documents.get(0).getDocument();
        assertEquals(3, contig.getNumberOfSequences());
        int first = contig.getSequence(1).getName().startsWith("p/1") ? 1 : 2;
        int second = 3 - first;
        assertEquals(second, contig.getMateIndex(first));
        assertEquals(first, contig.getMateIndex(second));
        assertEquals("p/2 (reversed)", contig.getSequence(second).getName());
        assertEquals("---------TGGCCA-----", contig.getSequence(second).getSequenceString());
    }

    @Test
    public void lineWithoutStrandIsRejected() throws Exception {
        try {
            importMaq(line("r1", 1, "x", 0, 0, 0, "ACGTACGT"));
            fail("a record without a strand must not import");
        } catch (DocumentImportException e) {
            // The message quotes the bad strand value and the line number, counting from 1.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid data. Expected + or - but got 'x' on line 1"));
        }
    }
}
