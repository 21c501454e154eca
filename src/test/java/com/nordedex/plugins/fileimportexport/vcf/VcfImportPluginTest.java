/*
 * Tests VcfImportPlugin by importing a VCF together with a one-sequence FASTA reference, then
 * exporting the result. importVcf writes both files, checks that the importer treats the VCF as
 * the primary file, and collects the imported sequences. The variants land as annotations on a
 * track named after the sample column. The export tests feed that imported sequence to the
 * plugin's exporter, either to write fresh VCF records from the track or to write the stored
 * source VCF back out. TestGeneious is initialized once, before any test.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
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
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class VcfImportPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Declares one INFO field and one FORMAT field, and a column line with the single sample
     * NA001.
     */
    private static final String HEADER = "##fileformat=VCFv4.2\n"
            + "##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Total Depth\">\n"
            + "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n"
            + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tNA001\n";

    /**
     * Writes the 20-base chr1.fasta and calls.vcf, then imports them together. newFile throws if a
     * name already exists, so importVcf can run only once per test. Every added document is cast
     * to SequenceDocument, so any other kind fails with a ClassCastException.
     */
    private List<SequenceDocument> importVcf(String vcf) throws Exception {
        File reference = folder.newFile("chr1.fasta");
        Files.write(reference.toPath(), ">chr1\nACGTACGTTTGGCCAATTGG\n".getBytes(StandardCharsets.UTF_8));
        File file = folder.newFile("calls.vcf");
        Files.write(file.toPath(), vcf.getBytes(StandardCharsets.UTF_8));
        DocumentFileImporter importer = new VcfImportPlugin().getDocumentFileImporters()[0];
        List<File> files = Arrays.asList(file, reference);
        // Of the two files, the importer must pick the VCF as the primary file.
        assertEquals(file, importer.getPrimaryFileForMultipleFileImporter(files));
        final List<SequenceDocument> documents = new ArrayList<>();
        // The options come from the same file list as the import. The returned list of unimported
        // files is not checked.
        importer.importDocumentsFromMultipleFilesReturningUnimported(importer.getOptions(files, ProgressListener.EMPTY), files,
                new DocumentFileImporter.ImportCallback() {
                    @Override
                    public AnnotatedPluginDocument addDocument(PluginDocument document) {
                        documents.add((SequenceDocument) document);
                        return null;
                    }

                    @Override
                    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                        documents.add((SequenceDocument) annotatedPluginDocument.getDocumentOrNull());
                        return annotatedPluginDocument;
                    }
                }, ProgressListener.EMPTY);
        return documents;
    }

    /**
     * A SNP at position 3 (G to T, ID rs1) and a deletion at position 9 (TTG to T). In chr1,
     * position 3 is G and positions 9 to 11 are TTG, matching the REF fields.
     */
    private static final String CALLS = HEADER
            + "chr1\t3\trs1\tG\tT\t50\tPASS\tDP=12\tGT\t1\n"
            + "chr1\t9\t.\tTTG\tT\t40\t.\tDP=7\tGT\t1\n";

    @Test
    public void variantsBecomePolymorphismTrackOnTheirSequence() throws Exception {
        List<SequenceDocument> documents = importVcf(CALLS);

        assertEquals(1, documents.size());
        SequenceDocument sequence = documents.get(0);
        assertEquals("chr1", sequence.getName());
        // The single track takes its name from the sample column header.
        List<SequenceTrack> tracks = SequenceTrack.getTrackManager(sequence).getTracks();
        assertEquals(1, tracks.size());
        assertEquals("NA001", tracks.get(0).getName());
        List<SequenceAnnotation> variants = tracks.get(0).getSequenceAnnotations(ProgressListener.EMPTY);
        assertEquals(2, variants.size());
        SequenceAnnotation snp = variants.get(0);
        assertEquals("Polymorphism", snp.getType());
        // Intervals use the same 1-based numbers as POS, so the SNP sits at 3.
        assertEquals(3, snp.getInterval().getMinimumIndex());
        assertEquals("T", snp.getQualifierValue("Variant Nucleotide(s)"));
        assertEquals("rs1", snp.getQualifierValue("Variant ID"));
        SequenceAnnotation deletion = variants.get(1);
        // The deletion drops the base that REF and ALT share. TTG to T at 9 leaves TG deleted at
        // positions 10 and 11.
        assertEquals("TG", deletion.getQualifierValue("Reference Nucleotide(s)"));
        assertEquals(10, deletion.getInterval().getMinimumIndex());
        assertEquals(11, deletion.getInterval().getMaximumIndex());
    }

    @Test
    public void recordBeforeColumnLineIsRejected() throws Exception {
        try {
            // A record follows ##fileformat with no column line in between. The error message
            // names the file.
            importVcf("##fileformat=VCFv4.2\nchr1\t3\t.\tG\tT\t50\tPASS\t.\n");
            fail("a record before the #CHROM line must not import");
        } catch (DocumentImportException e) {
            assertEquals("No #CHROM line in file calls.vcf", e.getMessage());
        }
    }

    @Test
    public void polymorphismTrackIsExportedAsVcfRecords() throws Exception {
        SequenceDocument sequence = importVcf(CALLS).get(0);
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequence);
        DocumentFileExporter exporter = new VcfImportPlugin().getDocumentFileExporters()[0];
        VcfExportOptions options = (VcfExportOptions) exporter.getOptions(new AnnotatedPluginDocument[]{document});
        // A null from verifyOptionsAreValid means the options are valid. The only track, NA001, is
        // selected by default.
        assertEquals(null, options.verifyOptionsAreValid());
        assertEquals("NA001", options.getSelectedTrackName());
        // NEW_VCF_OPTION writes records rebuilt from the track rather than from the source file.
        options.setExportMethod(VcfExportOptions.NEW_VCF_OPTION);
        File out = new File(folder.getRoot(), "out.vcf");
        exporter.export(out, new AnnotatedPluginDocument[]{document}, ProgressListener.EMPTY, options);

        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals("##fileformat=VCFv4.2", lines.get(0));
        List<String> records = new ArrayList<>();
        // Only lines without a leading # are records, so all header lines are skipped.
        for (String line : lines) {
            if (!line.startsWith("#")) {
                records.add(line);
            }
        }
        assertEquals(2, records.size());
        // The first record keeps its ID, REF, ALT and the INFO value DP=12 from the import.
        assertTrue(records.get(0), records.get(0).startsWith("chr1\t3\trs1\tG\tT\t"));
        assertTrue(records.get(0), records.get(0).contains("DP=12"));
        // The deletion is written back at POS 9 with the shared base restored, as TTG to T.
        assertTrue(records.get(1), records.get(1).startsWith("chr1\t9\t.\tTTG\tT\t"));
    }

    @Test
    public void sourceVcfOfImportedTrackIsExportedUnchanged() throws Exception {
        SequenceDocument sequence = importVcf(CALLS).get(0);
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequence);
        DocumentFileExporter exporter = new VcfImportPlugin().getDocumentFileExporters()[0];
        VcfExportOptions options = (VcfExportOptions) exporter.getOptions(new AnnotatedPluginDocument[]{document});
        // SOURCE_VCF_OPTION writes the imported VCF text back out, and the file must equal CALLS
        // character for character.
        options.setExportMethod(VcfExportOptions.SOURCE_VCF_OPTION);
        File out = new File(folder.getRoot(), "source.vcf");
        exporter.export(out, new AnnotatedPluginDocument[]{document}, ProgressListener.EMPTY, options);

        assertEquals(CALLS, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void sequenceWithoutVariantTrackIsNotExported() throws Exception {
        // A sequence with no tracks at all. The options report the reason rather than throwing,
        // and that message must contain the phrase checked below.
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(
                new com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence("chr1", "ACGTACGT"));
        DocumentFileExporter exporter = new VcfImportPlugin().getDocumentFileExporters()[0];
        VcfExportOptions options = (VcfExportOptions) exporter.getOptions(new AnnotatedPluginDocument[]{document});
        assertTrue(options.verifyOptionsAreValid(), options.verifyOptionsAreValid().contains("must have at least one track containing variant"));
    }
}
