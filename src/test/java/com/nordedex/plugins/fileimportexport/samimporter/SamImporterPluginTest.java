/*
 * Tests the SAM importer and the SAM and BAM exporters of SamImporterPlugin by writing small files
 * into a temporary folder, running the plugin on them and checking what comes back. Imports go
 * through importFiles, which chooses the single-file or multiple-file entry point by the number of
 * files and gathers every document the importer adds. Exports go through exportAndReadBack, which
 * writes contigs built by contig and reads the output back with the samtools reader. TestGeneious
 * is initialized once, before any test runs.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SamImporterPluginTest {

    /**
     * One reference of length 10 and three reads. r1 maps forward at position 1 as 4M. r2 has flag
     * 16 and maps at position 3 with one base inserted after its first two. r3 has flag 4 and no
     * position, so the contigs below count only the reference, r1 and r2 as rows.
     */
    private static final String SAM = "@HD\tVN:1.0\tSO:unsorted\n"
            + "@SQ\tSN:ref1\tLN:10\n"
            + "r1\t0\tref1\t1\t60\t4M\t*\t0\t0\tACGT\t*\n"
            + "r2\t16\tref1\t3\t60\t2M1I2M\t*\t0\t0\tGTAAC\t*\n"
            + "r3\t4\t*\t0\t0\t*\t*\t0\t0\tGGGG\t*\n";

    /**
     * Each test gets a fresh folder, so fixed names such as reads.sam never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Writes the contents as UTF-8 into a new file of the folder. newFile throws if the name
     * already exists, so each name can be written only once per test.
     */
    private File write(String name, String contents) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Collects the plain PluginDocument of every document the importer adds, in the order added. A
     * lone SAM file goes through importDocuments, while a SAM file paired with a FASTA goes
     * through importDocumentsFromMultipleFiles.
     */
    private List<PluginDocument> importFiles(File... files) throws Exception {
        final List<PluginDocument> documents = new ArrayList<>();
        DocumentFileImporter importer = new SamImporterPlugin().getDocumentFileImporters()[0];
        // Both overloads record the document. The plain one returns null because nothing is stored
        // here, and the annotated one returns its argument.
        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                documents.add(document);
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                documents.add(annotatedPluginDocument.getDocumentOrNull());
                return annotatedPluginDocument;
            }
        };
        if (files.length == 1) {
            importer.importDocuments(files[0], callback, ProgressListener.EMPTY);
        } else {
            importer.importDocumentsFromMultipleFiles(Arrays.asList(files), callback, ProgressListener.EMPTY);
        }
        return documents;
    }

    /**
     * Returns the row as the alignment spells it, including any gap or padding characters.
     */
    private static String row(SequenceAlignmentDocument alignment, int index) {
        return alignment.getSequence(index).getSequenceString();
    }

    @Test
    public void samWithReferenceFileBecomesContig() throws Exception {
        List<PluginDocument> documents = importFiles(write("reads.sam", SAM), write("reads.fasta", ">ref1\nACGTTACCGA\n"));
        assertEquals(1, documents.size());
        SequenceAlignmentDocument contig = (SequenceAlignmentDocument) documents.get(0);
        assertTrue(contig.isContig());
        assertEquals(3, contig.getNumberOfSequences());
        // the insertion in r2 gaps the reference and r1 after reference position 4
        assertEquals("ACGT-TACCGA", row(contig, 0));
        // Spaces are turned into dashes, so the check holds whether the columns outside the read
        // are padded with spaces or with dashes.
        assertEquals("ACGT-------", row(contig, 1).replace(' ', '-'));
        // r2 starts in column 3. Its GT covers reference 3 and 4, the inserted A takes gap column
        // 5, and AC covers reference 5 and 6, leaving four trailing columns.
        assertEquals("--GTAAC----", row(contig, 2).replace(' ', '-'));
        assertEquals("r2", contig.getSequence(2).getName());
    }

    @Test
    public void samWithoutReferenceGetsBlankReference() throws Exception {
        // With no FASTA, the reference comes from the @SQ line. LN:10 gives ten N bases, and r2's
        // insertion still adds a gap column after the fourth base.
        List<PluginDocument> documents = importFiles(write("reads.sam", SAM.replace("SO:unsorted", "SO:coordinate")));
        assertEquals(1, documents.size());
        SequenceAlignmentDocument contig = (SequenceAlignmentDocument) documents.get(0);
        // The contig is named after its reference, ref1.
        assertEquals("ref1", contig.getName());
        assertEquals("NNNN-NNNNNN", row(contig, 0));
        assertEquals(3, contig.getNumberOfSequences());
    }

    @Test
    public void samFilesWithTheSameReferencesShareOneReferenceImport() throws Exception {
        // Both SAM files share one FASTA, and each still yields its own contig. b.sam renames r1
        // to r9 and moves it to position 7.
        List<PluginDocument> documents = importFiles(write("a.sam", SAM), write("b.sam", SAM.replace("r1\t0\tref1\t1", "r9\t0\tref1\t7")),
                write("refs.fasta", ">ref1\nACGTTACCGA\n"));
        assertEquals(2, documents.size());
        SequenceAlignmentDocument second = (SequenceAlignmentDocument) documents.get(1);
        assertEquals("ACGT-TACCGA", row(second, 0));
        assertEquals("r9", second.getSequence(1).getName());
        // r9 at reference 7 lands in column 8 because the insertion column comes before it. That
        // gives seven leading gaps, then ACGT for reference 7 to 10.
        assertEquals("-------ACGT", row(second, 1));
    }

    @Test
    public void referenceMissingFromReferenceFileIsAnError() throws Exception {
        try {
            // The FASTA holds only a sequence named other, so ref1 from the @SQ line has no match.
            // The error message must name ref1.
            importFiles(write("reads.sam", SAM), write("reads.fasta", ">other\nACGTTACCGA\n"));
            fail("a reference missing from the reference file must fail the import");
        } catch (DocumentImportException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ref1"));
        }
    }

    /**
     * Builds a ten-base contig whose reference row 0 takes the contig's name. r1 "--GTTA----"
     * starts at column 3 with four bases. r2 "ACG-TACC--" has a gap in column 4, which the tests
     * expect to export as 3M1D4M with read ACGTACC.
     */
    private static AnnotatedPluginDocument contig(String name) {
        DefaultAlignmentDocument contig = new DefaultAlignmentDocument(name,
                new DefaultNucleotideSequence(name, "ACGTTACCGA"),
                new DefaultNucleotideSequence("r1", "--GTTA----"),
                new DefaultNucleotideSequence("r2", "ACG-TACC--"));
        contig.setContig(true);
        contig.setContigReferenceSequenceIndex(0);
        return DocumentUtilities.createAnnotatedPluginDocument(contig);
    }

    /**
     * Picks the exporter by index (the tests use 0 for SAM and 1 for BAM) and writes fileName into
     * the folder root. It can turn on exportBai, then reads every record back in file order. The
     * header's first sequence must be ref1. The reader is closed in finally even when an assertion
     * fails.
     */
    private List<SAMRecord> exportAndReadBack(int exporterIndex, String fileName, boolean index, AnnotatedPluginDocument... documents) throws Exception {
        DocumentFileExporter exporter = new SamImporterPlugin().getDocumentFileExporters()[exporterIndex];
        File file = new File(folder.getRoot(), fileName);
        Options options = exporter.getOptions(documents);
        if (index) {
            // The test requires setValue to return true for exportBai, and fails here otherwise.
            assertTrue(options.setValue("exportBai", true));
        }
        exporter.export(file, documents, ProgressListener.EMPTY, options);
        List<SAMRecord> records = new ArrayList<>();
        SAMFileReader reader = new SAMFileReader(file);
        try {
            assertEquals("ref1", reader.getFileHeader().getSequence(0).getSequenceName());
            for (SAMRecord record : reader) {
                records.add(record);
            }
        } finally {
            reader.close();
        }
        return records;
    }

    @Test
    public void contigExportsAsSam() throws Exception {
        // SAM records keep the row order, so r1 comes first even though it starts later. Starts
        // are 1-based: r1's first base sits in column 3.
        List<SAMRecord> records = exportAndReadBack(0, "out.sam", false, contig("ref1"));
        assertEquals(2, records.size());
        assertEquals("r1", records.get(0).getReadName());
        assertEquals(3, records.get(0).getAlignmentStart());
        assertEquals("4M", records.get(0).getCigarString());
        assertEquals("GTTA", records.get(0).getReadString());
        assertEquals(1, records.get(1).getAlignmentStart());
        assertEquals("3M1D4M", records.get(1).getCigarString());
        assertEquals("ACGTACC", records.get(1).getReadString());
        // the reference goes beside the SAM file as FASTA
        assertTrue(new File(folder.getRoot(), "out.fasta").isFile());
    }

    @Test
    public void contigExportsAsSortedIndexedBam() throws Exception {
        // BAM export with the index option turned on.
        List<SAMRecord> records = exportAndReadBack(1, "out.bam", true, contig("ref1"));
        assertEquals(2, records.size());
        // sorted by position for the index: r2 (from 1) before r1 (from 3)
        assertEquals("r2", records.get(0).getReadName());
        assertEquals("ref1", records.get(0).getReferenceName());
        assertEquals("3M1D4M", records.get(0).getCigarString());
        assertEquals(3, records.get(1).getAlignmentStart());
        // Exactly one .bai file must exist in the folder root after the export.
        File[] indexes = folder.getRoot().listFiles((dir, name) -> name.endsWith(".bai"));
        assertEquals(1, indexes.length);
    }

    @Test
    public void contigsWithTheSameNameCannotBeExported() throws Exception {
        try {
            // Two contigs both named ref1 give two references of one name. The export must throw
            // an IOException whose message says "same name".
            exportAndReadBack(0, "twice.sam", false, contig("ref1"), contig("ref1"));
            fail("two contigs of one name must not be exported to one file");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("same name"));
        }
    }
}
