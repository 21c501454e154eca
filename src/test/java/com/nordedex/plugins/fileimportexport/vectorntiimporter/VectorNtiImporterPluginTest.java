/*
 * Tests the three importers of VectorNtiImporterPlugin, chosen by index: 0 takes a GenBank-style
 * Vector NTI sequence file, 1 an AlignX project and 2 a ContigExpress store. Each test builds the
 * file text in memory and writes it to a temporary folder. Most tests first assert that the
 * importer's auto-detection accepts the file. They then import through a callback that collects
 * the documents handed on and check the sequences, annotations, notes, fields, folders or
 * alignment rows that result. Malformed input must raise a DocumentImportException with a stated
 * message.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class VectorNtiImporterPluginTest {

    /**
     * The rule gives each test an empty folder that is deleted afterwards, so fixed file names
     * such as pTest.gb never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        // A @BeforeClass method must be static and runs once, before the first test of the class.
        TestGeneious.initialize();
    }

    /**
     * One 30 bp GenBank record whose COMMENT lines carry the Vector NTI data the importer turns
     * into notes, a field and a date. Its FEATURES section is empty, so the one expected
     * annotation can only come from the display data line.
     */
    private static final String RECORD =
            "LOCUS       pTest                     30 bp    DNA     circular SYN 01-JAN-2000\n" +
            "DEFINITION  test plasmid.\n" +
            "ACCESSION   pTest\n" +
            "COMMENT     This file is created by Vector NTI\n" +
            "COMMENT     VNTDBDATE|2851200|\n" +
            "COMMENT     VNTOAUTHORNAME|Jane Example\n" +
            "COMMENT     VNTOAUTHORAD1|Example Lab\n" +
            "COMMENT     VNTREPLTYPE|plasmid\n" +
            "COMMENT     VNTUDF1|Source|22-Aug-1994|user|made in test\n" +
            "COMMENT     Vector_NTI_Display_Data_(Do_Not_Edit!)\n" +
            "COMMENT        #1=(CRSite (CStringList) \"EcoRI\" \"GAATTC\" 2 6 1 5 0)\n" +
            "FEATURES             Location/Qualifiers\n" +
            "ORIGIN\n" +
            "        1 aaagaattca aaaccccggg gttttacgta\n" +
            "//\n";

    private List<AnnotatedPluginDocument> importFile(String contents) throws Exception {
        // Uses importer 0, the sequence-file importer, under a .gb file name.
        return importFile(0, "pTest.gb", contents);
    }

    private List<AnnotatedPluginDocument> importFile(int importerIndex, String fileName, String contents) throws Exception {
        // newFile fails if the name already exists in the folder, so each test can call this
        // helper only once per file name.
        File file = folder.newFile(fileName);
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        final List<AnnotatedPluginDocument> documents = new ArrayList<>();
        DocumentFileImporter importer = new VectorNtiImporterPlugin().getDocumentFileImporters()[importerIndex];
        // tentativeAutoDetect is given the text as well as the file, and the importer must claim
        // it outright with ACCEPT_FILE, not merely maybe.
        assertEquals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE, importer.tentativeAutoDetect(file, contents));
        importer.importDocuments(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // The importer must wrap each document itself; a bare PluginDocument reaching this
                // overload fails the test.
                fail("documents are handed on annotated");
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                documents.add(annotatedPluginDocument);
                return annotatedPluginDocument;
            }
        }, ProgressListener.EMPTY);
        // The list fills as a side effect of importDocuments, so it is complete only once that
        // call returns.
        return documents;
    }

    @Test
    public void vectorNtiSequenceFileBecomesSequenceWithSitesNotesAndFields() throws Exception {
        List<AnnotatedPluginDocument> documents = importFile(RECORD);
        assertEquals(1, documents.size());
        AnnotatedPluginDocument document = documents.get(0);
        SequenceDocument sequence = (SequenceDocument) document.getDocument();
        // The file holds lowercase residues, so both sides are compared in upper case and the test
        // does not depend on the case the importer keeps.
        assertEquals("AAAGAATTCAAAACCCCGGGGTTTTACGTA", sequence.getSequenceString().toUpperCase());

        // the display data restriction site: EcoRI over GAATTC at 4..9
        List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
        // Exactly one annotation, the EcoRI site from the display data, because the FEATURES
        // section adds none.
        assertEquals(1, annotations.size());
        assertEquals("EcoRI", annotations.get(0).getName());
        assertEquals("restriction site", annotations.get(0).getType());
        // GAATTC sits at 1-based positions 4 to 9 of aaaGAATTCa..., which is what the interval
        // must report.
        assertEquals(4, annotations.get(0).getIntervals().get(0).getMinimumIndex());
        assertEquals(9, annotations.get(0).getIntervals().get(0).getMaximumIndex());

        // the replicon type field, the original author note, the user-defined note and the database date
        assertEquals("plasmid", document.getFieldValue(FieldLineType.SECONDARY.getField()));
        List<DocumentNote> notes = document.getDocumentNotes(false).getAllNotes();
        // Two notes: one for the author lines and one for the user-defined field. The database
        // date goes into a field and adds no note.
        assertEquals(2, notes.size());
        boolean author = false, source = false;
        for (DocumentNote note : notes) {
            // The author note takes its name from VNTOAUTHORNAME and its address1 from
            // VNTOAUTHORAD1.
            if ("Jane Example".equals(note.getFieldValue("name"))) {
                author = true;
                assertEquals("Example Lab", note.getFieldValue("address1"));
            }
            // From VNTUDF1|Source|...|user|made in test, the last two pipe-separated parts are
            // joined with ", " as the note's source value.
            if ("user, made in test".equals(note.getFieldValue("source"))) {
                source = true;
            }
        }
        // Both notes must be found; a note that matches neither check is not rejected.
        assertTrue(author && source);
        assertEquals(new GregorianCalendar(1995, 0, 1).getTime(), document.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD));
    }

    @Test
    public void fileWithTwoSequencesIsRefused() throws Exception {
        try {
            // Two copies of the record, the second renamed pTest2, form one file that the sequence
            // importer must refuse as a whole.
            importFile(RECORD + RECORD.replace("pTest", "pTest2"));
            fail("two records in one Vector NTI sequence file");
        } catch (DocumentImportException e) {
            assertEquals("More than one document in file", e.getMessage());
        }
    }

    /**
     * The part every Vector NTI sequence record shares: header (16 lines), residues, organism, taxonomy and
     * qualifiers.
     */
    private static String sequenceRecord(int id, String name, String residues) {
        // Builds lines in the pipe-separated layout the store and project importers read. The mol
        // line carries the id and the name, and every count (author, annotations, organism,
        // taxonomy, qualifiers) is zero, so no entries follow. For example, obj, mol, type, eight
        // skips, then author, skip, author, skip, skip make the 16 header lines.
        StringBuilder b = new StringBuilder("obj|IxMol\n");
        b.append("mol|0|").append(id).append("|").append(name).append("|0|0|0|0||0\n");
        b.append("type|1|0\n");
        for (int i = 0; i < 8; i++) b.append("skip\n");
        b.append("author|0\n").append("skip\n").append("author|0\n").append("skip\n").append("skip\n");
        b.append("annotations|0|0\n").append("residues|").append(residues).append("\n");
        for (int i = 0; i < 8; i++) b.append("skip\n");
        b.append("organism|0|0\n").append("skip\n");
        for (int i = 0; i < 4; i++) b.append("skip\n");
        b.append("taxonomy|0|0\n").append("skip\n");
        for (int i = 0; i < 8; i++) b.append("skip\n");
        b.append("qualifiers|0|0\n").append("skip\n");
        return b.toString();
    }

    /** A sequence record of an AlignX project, closed by the line naming its tree taxon. */
    private static String alignXRecord(String name, String residues, String taxon) {
        // The end| line names the taxon that the project's tree uses for this sequence.
        return "rec|Seq\n" + sequenceRecord(0, name, residues) + "end|" + taxon + "\n";
    }

    private static String alignXProject(String secondAlignedName) {
        // Declares two sequence records, which the two appends below supply.
        StringBuilder b = new StringBuilder("|AlignmentProject|\n\nATProj\nsequences|0|2\n");
        b.append(alignXRecord("seqA", "ACGTACGT", "taxon A"));
        // seqB has 7 bases, ACGACGT, which is the second aligned row below with its gap removed.
        b.append(alignXRecord("seqB", "ACGACGT", "taxon B"));
        b.append("skip\nskip\nobj|Tree\nend\n");
        for (int i = 0; i < 8; i++) b.append("skip\n");
        // The aligned rows follow the tree object. Each row gives the gapped residues and the name
        // of the sequence record it belongs to.
        b.append("row|0|ACGTACGT|seqA\nskip\nskip\nskip\n");
        b.append("row|0|ACG-ACGT|").append(secondAlignedName).append("\nskip\nskip\nskip\n");
        return b.toString();
    }

    @Test
    public void alignXProjectBecomesAlignmentOfItsSequences() throws Exception {
        // Importer 1, the AlignX importer. The test expects the alignment to be named after the
        // file, set1 from set1.apr.
        List<AnnotatedPluginDocument> documents = importFile(1, "set1.apr", alignXProject("seqB"));
        assertEquals(1, documents.size());
        assertEquals("set1", documents.get(0).getName());
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents.get(0).getDocument();
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("ACGTACGT", alignment.getSequence(0).getSequenceString());
        // The aligned row keeps its gap, ACG-ACGT, while the record it matches holds ACGACGT.
        assertEquals("ACG-ACGT", alignment.getSequence(1).getSequenceString());
        assertEquals("seqB", alignment.getSequence(1).getName());
    }

    @Test
    public void alignedRowWithoutItsSequenceIsRefused() throws Exception {
        try {
            // Naming the second row seqC leaves it with no sequence record of that name, which
            // must abort the import.
            importFile(1, "set2.apr", alignXProject("seqC"));
            fail("row seqC has no sequence record");
        } catch (DocumentImportException e) {
            assertEquals("Aligned sequence seqC does not match any unaligned sequence", e.getMessage());
        }
    }

    /** A read of a ContigExpress store: a sequence record without edits, chromatogram or qualities. */
    private static String contigRead(int id, String name, String residues) {
        // A read is a sequence record followed by zero base qualifiers, an empty chromatogram and
        // no edits, then empty Seq and Trace objects.
        StringBuilder b = new StringBuilder("skip\nskip\n").append(sequenceRecord(id, name, residues));
        for (int i = 0; i < 5; i++) b.append("skip\n");
        b.append("baseQualifiers|0|0\n").append("chromatogram|0|0||\n").append("edits|0|0\n").append("skip\n");
        b.append("obj|Seq\nend\nobj|Trace\nend\n").append("skip\n");
        return b.toString();
    }

    /** A read's place in a contig: its id, its 1-based start in the contig, its gap lines, forward strand. */
    private static String contigEntry(int id, int start, String gapLines, String lengthLine) {
        // The end column is start + 7, so each 8-base read covers 8 contig columns; for example,
        // start 3 gives columns 3 to 10.
        return "entry|0|" + id + "|0|0|0|0|" + start + "|" + (start + 7) + "\n" + gapLines + "\nstrand|0\n" + lengthLine + "\n";
    }

    private static String contigStore(String secondReadGapLines) {
        // One store with two reads and one folder, run1, holding one contig, contig1. contig1
        // places read 1 at column 1 and read 2 at column 3, and the second entry's gap lines are
        // supplied by the caller.
        StringBuilder b = new StringBuilder("obj|SequencingProject|\nskip\nskip\n");
        b.append("reads|0|2\n").append(contigRead(1, "readA", "ACGTACGT")).append(contigRead(2, "readB", "GTACGTAA"));
        b.append("skip\n").append("folders|0|1\n");
        b.append("skip\nfolder|0|run1\ncontigs|0|1\n");
        b.append("contig|0|contig1\nskip\ndates|0|2851200|2851200\nreads|0|2\n");
        b.append(contigEntry(1, 1, "gaps|0|0", "length|\\10:contig")).append(contigEntry(2, 3, secondReadGapLines, "skip"));
        b.append("end\nreads|0|0\nskip\nend\n");
        // These end lines close the contig, folder and store blocks opened above.
        b.append("end\nend\n").append("subfolders|0|0\nend\n").append("end\n").append("end\n").append("end\nend\n");
        return b.toString();
    }

    @Test
    public void contigExpressStoreBecomesContigOfItsReads() throws Exception {
        final List<String> folders = new ArrayList<>();
        final List<AnnotatedPluginDocument> documents = new ArrayList<>();
        File file = folder.newFile("store.cep");
        String contents = contigStore("gaps|0|0");
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        // Importer 2, the ContigExpress importer.
        DocumentFileImporter importer = new VectorNtiImporterPlugin().getDocumentFileImporters()[2];
        assertEquals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE, importer.tentativeAutoDetect(file, contents));
        importer.importDocuments(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                fail("documents are handed on annotated");
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // Store documents must arrive through the overload that carries a folder path;
                // this two-argument overload fails the test.
                fail("documents are handed on into folders");
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progress, String folderPath) {
                documents.add(document);
                folders.add(folderPath);
                return document;
            }
        }, ProgressListener.EMPTY);
        assertEquals(1, documents.size());
        // The folder path is the store file's name without .cep, then the folder name from the
        // file: store/run1.
        assertEquals("store" + File.separator + "run1", folders.get(0));
        SequenceAlignmentDocument contig = (SequenceAlignmentDocument) documents.get(0).getDocument();
        assertEquals("contig1", contig.getName());
        assertTrue(contig.isContig());
        assertEquals(2, contig.getNumberOfSequences());
        // readA starts at column 1 and fills 8 of the 10 contig columns, so two end gaps follow.
        // readB starts at column 3, so two gaps lead and it ends at column 10.
        assertEquals("ACGTACGT--", contig.getSequence(0).getSequenceString());
        assertEquals("--GTACGTAA", contig.getSequence(1).getSequenceString());
    }

    @Test
    public void gapBeyondTheReadIsRefused() throws Exception {
        File file = folder.newFile("bad.cep");
        // A single gap line at index 20, while each read has only 8 bases.
        Files.write(file.toPath(), contigStore("gaps|0|1\ngap|0|20|1\nskip").getBytes(StandardCharsets.UTF_8));
        try {
            // Auto-detection is not checked here; the callback accepts anything, so only the
            // exception decides the outcome.
            new VectorNtiImporterPlugin().getDocumentFileImporters()[2].importDocuments(file, new DocumentFileImporter.ImportCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    return null;
                }

                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                    return document;
                }
            }, ProgressListener.EMPTY);
            fail("gap at 20 in a read of 8 bases");
        } catch (DocumentImportException e) {
            // Only the start of the message is checked, so any wording after the index may change.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Tried to insert gap at index 20"));
        }
    }
}
