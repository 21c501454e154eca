/*
 * Sends files through PluginUtilities.importDocuments and exportDocuments the way the running
 * program does, so the importer or exporter is chosen for each file rather than named. While a
 * call runs, a daemon thread checks the open windows on the Swing event thread every 50 ms.
 * dialogWatcher records modal dialogs and closes or accepts them, and chooseInFileTypeDialog
 * answers the file type chooser. Each of these threads is interrupted in a finally block once the
 * call returns. importFile and assertRefusedAsProOnly then require that no dialog was recorded,
 * and the sequence, alignment and list helpers check a document's kind before casting.
 */
package com.nordedex.plugins.fileimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.plugin.ProOnlyException;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Imports a small file of each text format through the program's own import path (the one File > Import and files
 * named on the command line use: {@link PluginUtilities#importDocuments(File, ProgressListener)}, which picks the
 * importer from the file's extension and contents) and checks the kind and contents of what comes out. The file
 * contents are those of the importers' unit tests. A few exports go through {@link PluginUtilities#exportDocuments}
 * (exporter picked by extension, default options, no dialog) and back through the import path.
 * <p>
 * Formats whose importer is Pro-only (PHYLIP, EMBL, PIR, DNAStar, GFF, BED, Vector NTI sequence) are checked to be
 * refused without a Pro licence. Left out: VCF (importing one VCF file always asks for its reference sequence in a
 * dialog), WIG (experimental importer, registered only when enabled before the program starts), Artemis (plugin
 * disabled by default, and Pro-only).
 */
public class ProgramImportPathTest {

    /**
     * Per-test folder. write puts files in its root, so a test can place a reference file beside
     * the file it imports.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An import that waits on a dialog nobody answers fails instead of hanging the build. */
    @Rule
    public org.junit.rules.Timeout timeout = org.junit.rules.Timeout.seconds(60);

    @BeforeClass
    public static void initialize() {
        // Called once, before the first test makes any import or export call.
        TestGeneious.initialize();
    }

    /**
     * Building the File directly, unlike TemporaryFolder.newFile, lets the same name be written
     * again; Files.write replaces any earlier contents.
     */
    private File write(String fileName, String contents) throws Exception {
        File file = new File(folder.getRoot(), fileName);
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Imports the file through the program's path; no dialog may come up (one that does is closed and fails the test). */
    private List<AnnotatedPluginDocument> importFile(File file) throws Exception {
        // Synchronized because the watcher thread adds titles while this thread reads them for
        // messages and for the final assertion.
        List<String> dialogs = Collections.synchronizedList(new ArrayList<>());
        // pressOk is false, so any modal dialog is recorded and disposed rather than accepted.
        Thread watcher = dialogWatcher(dialogs, false);
        List<AnnotatedPluginDocument> documents;
        try {
            documents = PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
        } catch (Exception e) {
            // The message carries the dialog titles recorded so far, so any dialog closed during
            // the failed import shows up in it.
            throw new AssertionError("import of " + file.getName() + " failed (dialogs: " + dialogs + "): " + e, e);
        } finally {
            // Stops the watcher whether the import returned or threw; otherwise it would keep
            // polling and closing dialogs during later tests.
            watcher.interrupt();
        }
        // Comparing with an empty list fails on any recorded title, even when the import itself
        // succeeded.
        assertEquals("dialogs shown while importing " + file.getName(), Collections.emptyList(), dialogs);
        return documents;
    }

    private List<AnnotatedPluginDocument> importFile(String fileName, String contents) throws Exception {
        return importFile(write(fileName, contents));
    }

    /** The one document the file gives. */
    private PluginDocument importOne(String fileName, String contents) throws Exception {
        List<AnnotatedPluginDocument> documents = importFile(fileName, contents);
        // The message includes the returned documents, so a count other than one shows what
        // actually came back.
        assertEquals(fileName + " gave " + documents, 1, documents.size());
        return documents.get(0).getDocument();
    }

    /**
     * Watches for modal dialogs while an import runs and records their titles; pressOk presses a dialog's OK button
     * (a user accepting the offered options), otherwise the dialog is closed.
     */
    private static Thread dialogWatcher(final List<String> titles, final boolean pressOk) {
        // The loop ends on interrupt: either the flag is seen at the loop test, or sleep or
        // invokeAndWait throws InterruptedException.
        Thread watcher = new Thread(() -> {
            // Touched only on the event thread inside invokeAndWait; it makes each dialog count
            // once even if it is still showing on a later poll.
            List<Window> seen = new ArrayList<>();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(50);
                    // invokeAndWait runs the scan on the Swing event thread, where components are
                    // read and clicked, and blocks the watcher until the scan ends.
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window window : Window.getWindows()) {
                            // Only showing modal JDialogs not seen before are handled; frames and
                            // non-modal dialogs are left alone.
                            if (window instanceof JDialog && window.isShowing() && ((JDialog) window).isModal() && !seen.contains(window)) {
                                seen.add(window);
                                titles.add(((JDialog) window).getTitle());
                                // With pressOk, a dialog with no button labelled exactly OK is
                                // still disposed; without pressOk, no button is searched for.
                                AbstractButton ok = pressOk ? findButton(window, "OK") : null;
                                if (ok != null) {
                                    ok.doClick();
                                } else {
                                    window.dispose();
                                }
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    // Any other failure, such as an exception thrown during the scan, ends the
                    // watcher with this uncaught exception, and the importing thread is not told.
                    throw new RuntimeException(e);
                }
            }
        });
        // A daemon thread, so a watcher that is still polling never keeps the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
        return watcher;
    }

    /**
     * Depth-first search in child order; the label must equal text exactly, so 'Ok' does not
     * match. Returns the first hit, or null when there is none.
     */
    private static AbstractButton findButton(Component component, String text) {
        if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
            return (AbstractButton) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                AbstractButton found = findButton(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static SequenceDocument sequence(PluginDocument document) {
        // Asserting first gives a readable message in place of a ClassCastException from the cast.
        assertTrue("not a sequence: " + document, document instanceof SequenceDocument);
        return (SequenceDocument) document;
    }

    private static SequenceAlignmentDocument alignment(PluginDocument document) {
        assertTrue("not an alignment: " + document, document instanceof SequenceAlignmentDocument);
        return (SequenceAlignmentDocument) document;
    }

    private static List<? extends SequenceDocument> list(PluginDocument document) {
        assertTrue("not a sequence list: " + document, document instanceof SequenceListDocument);
        SequenceListDocument list = (SequenceListDocument) document;
        // Nucleotide sequences are returned when there are any; a list with none falls back to its
        // amino acid sequences, which may also be empty.
        return list.getNucleotideSequences().isEmpty() ? list.getAminoAcidSequences() : list.getNucleotideSequences();
    }

    // ---- sequences

    @Test
    public void fasta() throws Exception {
        // On this path the two FASTA records arrive as one sequence-list document holding both
        // sequences, not as two documents.
        List<? extends SequenceDocument> sequences = list(importOne("two.fasta", ">one\nACGTAC\n>two\nGGC\n"));
        assertEquals(2, sequences.size());
        assertEquals("ACGTAC", sequences.get(0).getSequenceString());
        assertEquals("two", sequences.get(1).getName());
    }

    @Test
    public void genBank() throws Exception {
        SequenceDocument sequence = sequence(importOne("one.gb",
                "LOCUS       ABC1                      12 bp    DNA     linear   SYN 01-JAN-2000\nDEFINITION  test.\nACCESSION   ABC1\nFEATURES             Location/Qualifiers\n     gene            1..6\n                     /gene=\"xyz\"\nORIGIN\n        1 acgtacgtac gt\n//\n"));
        assertEquals("ACGTACGTACGT", sequence.getSequenceString().toUpperCase());
        assertEquals(1, sequence.getSequenceAnnotations().size());
    }

    @Test
    public void fastq() throws Exception {
        // Both reads likewise come back inside one list document, in file order.
        List<? extends SequenceDocument> reads = list(importOne("reads.fastq", "@r1\nACGTA\n+\nIIIII\n@r2\nGGCC\n+\nIIII\n"));
        assertEquals(2, reads.size());
        assertEquals("ACGTA", reads.get(0).getSequenceString());
        assertEquals("r2", reads.get(1).getName());
    }


    @Test
    public void json() throws Exception {
        // One array element gives one sequence: 10 bases, circular, with an annotation g1 whose
        // single interval runs from 2 to 5.
        SequenceDocument sequence = sequence(importOne("seqs.json",
                "[ {\"sequence\" : {\"name\" : \"seq1\", \"sequence\" : \"ACGTACGTAC\", \"circular\" : true, \"sequenceType\" : \"Nucleotide\"},\n"
                        + "   \"annotations\" : [ {\"name\" : \"g1\", \"type\" : \"gene\", \"intervals\" : [ {\"min\" : 2, \"max\" : 5, \"direction\" : \"Right\"} ], \"qualifiers\" : [ ]} ],\n"
                        + "   \"metadata\" : { } } ]\n"));
        assertEquals("seq1", sequence.getName());
        assertEquals("ACGTACGTAC", sequence.getSequenceString());
        assertTrue(sequence.isCircular());
        assertEquals("g1", sequence.getSequenceAnnotations().get(0).getName());
    }

    @Test
    public void csvSpreadsheet() throws Exception {
        // Row one's quoted field keeps its comma instead of splitting into another column, and the
        // field "says ""hi""" must come back as says "hi" with the doubled quotes reduced to one.
        File file = write("seqs.csv", "Name,Sequence,Description\n" +
                "first,ACGTACGT,\"plain, with comma\"\n" +
                "second,GGCCAATT,\"says \"\"hi\"\"\"\n");
        // the spreadsheet importer always asks which columns hold what; the user accepts the offered choice
        List<String> dialogs = Collections.synchronizedList(new ArrayList<>());
        // pressOk is true, so the column dialog is accepted with its offered choice; its title is
        // recorded but not asserted.
        Thread watcher = dialogWatcher(dialogs, true);
        List<AnnotatedPluginDocument> documents;
        try {
            documents = PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
        } finally {
            watcher.interrupt();
        }
        // All rows land in one list document, and the first row must have become a nucleotide
        // sequence.
        List<? extends SequenceDocument> sequences = list(documents.get(0).getDocument());
        assertEquals(1, documents.size());
        assertEquals(2, sequences.size());
        assertTrue(sequences.get(0) instanceof NucleotideSequenceDocument);
        assertEquals("first", sequences.get(0).getName());
        assertEquals("GGCCAATT", sequences.get(1).getSequenceString());
        assertEquals("says \"hi\"", sequences.get(1).getDescription());
    }

    // ---- alignments, contigs, trees

    @Test
    public void clustal() throws Exception {
        // The star line under the block is not a row, so two sequences remain.
        SequenceAlignmentDocument alignment = alignment(importOne("two.aln", "CLUSTAL W (1.83) multiple sequence alignment\n\nseqA      ACGT-A\nseqB      ACGTTA\n          **** *\n"));
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("ACGT-A", alignment.getSequence(0).getSequenceString());
    }

    @Test
    public void nexus() throws Exception {
        SequenceAlignmentDocument alignment = alignment(importOne("two.nex",
                "#NEXUS\nBEGIN DATA;\n  DIMENSIONS NTAX=2 NCHAR=6;\n  FORMAT DATATYPE=DNA GAP=- MISSING=?;\n  MATRIX\n    seqA ACGT-A\n    seqB ACGTTA\n  ;\nEND;\n"));
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("ACGT-A", alignment.getSequence(0).getSequenceString());
    }

    @Test
    public void mega() throws Exception {
        // Each #name line starts a sequence; the #mega, !Title and !Format lines are not rows,
        // which leaves seqA and seqB.
        SequenceAlignmentDocument alignment = alignment(importOne("two.meg", "#mega\n!Title two;\n!Format DataType=DNA;\n\n#seqA\nACGT-A\n#seqB\nACGTTA\n"));
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("seqB", alignment.getSequence(1).getName());
        assertEquals("ACGTTA", alignment.getSequence(1).getSequenceString());
    }

    @Test
    public void pileUpMsf() throws Exception {
        // The rows follow the // divider, and the Name lines above only describe them. seqA holds
        // a '.' gap, so only seqB's plain ACGTTA is compared.
        SequenceAlignmentDocument alignment = alignment(importOne("two.msf",
                "PileUp\n\n   MSF: 6  Type: N  Check: 1234  ..\n\n Name: seqA  Len: 6  Check: 1000  Weight: 1.00\n Name: seqB  Len: 6  Check: 1001  Weight: 1.00\n\n//\n\nseqA  ACGT.A\nseqB  ACGTTA\n"));
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("ACGTTA", alignment.getSequence(1).getSequenceString());
    }

    @Test
    public void rsf() throws Exception {
        // Each {...} block is one sequence: name, type, then the residues after the sequence line.
        SequenceAlignmentDocument alignment = alignment(importOne("two.rsf",
                "!!RICH_SEQUENCE 1.0\n..\n{\nname  seqA\ntype  DNA\nsequence\n  ACGT-A\n}\n{\nname  seqB\ntype  DNA\nsequence\n  ACGTTA\n}\n"));
        assertEquals("seqB", alignment.getSequence(1).getName());
        assertEquals("ACGTTA", alignment.getSequence(1).getSequenceString());
    }

    @Test
    public void newick() throws Exception {
        assertTrue(importOne("tree.newick", "((A:1,B:1):1,C:2);\n") instanceof TreeDocument);
    }

    @Test
    public void aceContig() throws Exception {
        // The CO line declares a 6-base contig with 2 reads; the alignment holds three rows, and
        // index 2 is the second read, r2.
        SequenceAlignmentDocument contig = alignment(importOne("one.ace",
                "AS 1 2\n\nCO Contig1 6 2 1 U\nACGTAC\n\nBQ\n 20 20 20 20 20 20\n\nAF r1 U 1\nAF r2 U 1\nBS 1 6 r1\n\n"
                        + "RD r1 6 0 0\nACGTAC\n\nQA 1 6 1 6\nDS \n\nRD r2 6 0 0\nACGTAC\n\nQA 1 6 1 6\nDS \n\n"));
        assertEquals(3, contig.getNumberOfSequences());
        assertEquals("r2", contig.getSequence(2).getName());
    }

    @Test
    public void cafContig() throws Exception {
        // r2 is assembled at contig positions 3..8, so its row is two gaps plus GTACGT, filling
        // the 8-base width of the contig.
        SequenceAlignmentDocument contig = alignment(importOne("two.caf",
                "Sequence : Contig1\nIs_contig\nAssembled_from r1 1 6 1 6\nAssembled_from r2 3 8 1 6\n\n"
                        + "DNA : Contig1\nACGTACGT\n\n"
                        + "Sequence : r1\nIs_read\n\nDNA : r1\nACGTAC\n\n"
                        + "Sequence : r2\nIs_read\n\nDNA : r2\nGTACGT\n"));
        assertEquals(3, contig.getNumberOfSequences());
        assertEquals("--GTACGT", contig.getSequence(2).getSequenceString());
    }

    /**
     * Three reads on a 10-base reference: r1 maps at 1 (4M), r2 at 3 on the reverse strand (flag
     * 16) with one inserted base (2M1I2M), and r3 is unmapped (flag 4).
     */
    private static final String SAM = "@HD\tVN:1.0\tSO:coordinate\n"
            + "@SQ\tSN:ref1\tLN:10\n"
            + "r1\t0\tref1\t1\t60\t4M\t*\t0\t0\tACGT\t*\n"
            + "r2\t16\tref1\t3\t60\t2M1I2M\t*\t0\t0\tGTAAC\t*\n"
            + "r3\t4\t*\t0\t0\t*\t*\t0\t0\tGGGG\t*\n";

    @Test
    public void samContig() throws Exception {
        // The contig must take the name of the @SQ reference, ref1.
        SequenceAlignmentDocument contig = alignment(importOne("reads.sam", SAM));
        assertTrue(contig.isContig());
        assertEquals("ref1", contig.getName());
        assertEquals(3, contig.getNumberOfSequences());
        // Row 2 holds r2's bases: two gaps for start 3, then GTAAC, then four gaps. The width is
        // 11 because the insertion adds one column to the 10-base reference, and replace counts
        // spaces as gaps.
        assertEquals("--GTAAC----", contig.getSequence(2).getSequenceString().replace(' ', '-'));
    }

    private static String maqLine(String name, int position, String strand, int flags, int indelOffset, int indelSize, String bases) {
        return name + "\tchr1\t" + position + "\t" + strand + "\t0\t" + flags + "\t" + indelOffset + "\t" + indelSize
                + "\t0\t0\t0\t0\t0\t" + bases.length() + "\t" + bases + "\t" + bases.replaceAll(".", "I") + "\n";
    }

    @Test
    public void maqMapviewBesideItsReference() throws Exception {
        // A FASTA whose record is named after the chr1 column sits beside the mapview file; row 0
        // of the contig must be those 20 bases.
        write("chr1.fa", ">chr1\nACGTACGTTTGGCCAATTGG\n");
        // r1 maps forward at 1 and r2 in reverse at 5, both 8 bases long.
        SequenceAlignmentDocument contig = alignment(importOne("reads.map.txt",
                maqLine("r1", 1, "+", 0, 0, 0, "ACGTACGT") + maqLine("r2", 5, "-", 0, 0, 0, "ACGTTTGG")));
        assertEquals("chr1 Contig", contig.getName());
        assertEquals(3, contig.getNumberOfSequences());
        assertEquals("ACGTACGTTTGGCCAATTGG", contig.getSequence(0).getSequenceString());
    }

    // Vector NTI AlignX project and ContigExpress store (text formats of the Vector NTI importer plugin)

    private static String vntiSequenceRecord(int id, String name, String residues) {
        // Builds one record as pipe-separated tagged lines with fixed runs of skip lines between
        // them; the residues line carries the bases, and the annotation, organism, taxonomy and
        // qualifier lines all carry zero counts.
        StringBuilder b = new StringBuilder("obj|IxMol\n");
        b.append("mol|0|").append(id).append("|").append(name).append("|0|0|0|0||0\n");
        b.append("type|1|0\n");
        // The number of padding lines fixes where each later tag falls, so changing one count
        // moves every tag after it.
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

    @Test
    public void alignXProject() throws Exception {
        // The header declares two sequences. Each is a rec|Seq wrapper around a record closed by
        // an end line, followed by an empty Tree object and padding.
        StringBuilder b = new StringBuilder("|AlignmentProject|\n\nATProj\nsequences|0|2\n");
        b.append("rec|Seq\n").append(vntiSequenceRecord(0, "seqA", "ACGTACGT")).append("end|taxon A\n");
        b.append("rec|Seq\n").append(vntiSequenceRecord(0, "seqB", "ACGACGT")).append("end|taxon B\n");
        b.append("skip\nskip\nobj|Tree\nend\n");
        for (int i = 0; i < 8; i++) b.append("skip\n");
        // The row lines give each sequence's aligned form: seqB's stored ACGACGT (7 bases) aligns
        // as ACG-ACGT (8), the length of seqA's row.
        b.append("row|0|ACGTACGT|seqA\nskip\nskip\nskip\n");
        b.append("row|0|ACG-ACGT|seqB\nskip\nskip\nskip\n");
        List<AnnotatedPluginDocument> documents = importFile("set1.apr", b.toString());
        assertEquals(1, documents.size());
        // The document name is the file name without its .apr extension.
        assertEquals("set1", documents.get(0).getName());
        SequenceAlignmentDocument alignment = alignment(documents.get(0).getDocument());
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("ACG-ACGT", alignment.getSequence(1).getSequenceString());
        assertEquals("seqB", alignment.getSequence(1).getName());
    }

    /**
     * One read: two padding lines, a sequence record, more padding, then zero-count quality,
     * chromatogram and edit lines and empty Seq and Trace objects.
     */
    private static String contigExpressRead(int id, String name, String residues) {
        StringBuilder b = new StringBuilder("skip\nskip\n").append(vntiSequenceRecord(id, name, residues));
        for (int i = 0; i < 5; i++) b.append("skip\n");
        b.append("baseQualifiers|0|0\n").append("chromatogram|0|0||\n").append("edits|0|0\n").append("skip\n");
        b.append("obj|Seq\nend\nobj|Trace\nend\n").append("skip\n");
        return b.toString();
    }

    private static String contigExpressEntry(int id, int start, String lengthLine) {
        // Places read id at start..start+7, eight positions to match each 8-base read: entry 1
        // covers 1..8 and entry 2 covers 3..10.
        return "entry|0|" + id + "|0|0|0|0|" + start + "|" + (start + 7) + "\ngaps|0|0\nstrand|0\n" + lengthLine + "\n";
    }

    @Test
    public void contigExpressStore() throws Exception {
        StringBuilder b = new StringBuilder("obj|SequencingProject|\nskip\nskip\n");
        b.append("reads|0|2\n").append(contigExpressRead(1, "readA", "ACGTACGT")).append(contigExpressRead(2, "readB", "GTACGTAA"));
        b.append("skip\n").append("folders|0|1\n");
        b.append("skip\nfolder|0|run1\ncontigs|0|1\n");
        b.append("contig|0|contig1\nskip\ndates|0|2851200|2851200\nreads|0|2\n");
        // Only the first entry carries a length line; the second has a padding line in that place.
        b.append(contigExpressEntry(1, 1, "length|\\10:contig")).append(contigExpressEntry(2, 3, "skip"));
        b.append("end\nreads|0|0\nskip\nend\n");
        b.append("end\nend\n").append("subfolders|0|0\nend\n").append("end\n").append("end\n").append("end\nend\n");
        SequenceAlignmentDocument contig = alignment(importOne("store.cep", b.toString()));
        assertEquals("contig1", contig.getName());
        assertTrue(contig.isContig());
        assertEquals(2, contig.getNumberOfSequences());
        // readB starts at 3, so its row is two gaps plus its eight bases, 10 columns in all.
        assertEquals("--GTACGTAA", contig.getSequence(1).getSequenceString());
    }

    // ---- text and other documents

    @Test
    public void html() throws Exception {
        // The name is the file name without its extension, and the bold markup must appear
        // unescaped in toHTML.
        PluginDocument page = importOne("page.html", "<html><body><b>bold</b></body></html>");
        assertEquals("page", page.getName());
        assertTrue(page.toHTML().contains("<b>bold</b>"));
    }

    @Test
    public void endnoteXml() throws Exception {
        // One record with two authors, a title, journal, volume, pages and year; only the document
        // type and the title are asserted.
        PluginDocument publication = importOne("lib.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml><records><record>"
                + "<ref-type name=\"Journal Article\">17</ref-type>"
                + "<contributors><authors><author><style>Smith, J.</style></author><author><style>Jones, K.</style></author></authors></contributors>"
                + "<titles><title><style>Tiny genomes</style></title></titles>"
                + "<periodical><full-title><style>J Small</style></full-title></periodical>"
                + "<volume><style>7</style></volume><pages><style>1-2</style></pages>"
                + "<dates><year><style>2001</style></year></dates>"
                + "</record></records></xml>\n");
        assertTrue(publication instanceof com.nordedex.geneious.publicapi.documents.types.PublicationDocument);
        assertEquals("Tiny genomes", ((com.nordedex.geneious.publicapi.documents.types.PublicationDocument) publication).getTitle());
    }

    // ---- formats whose importer is Pro-only: the program's path refuses them without a Pro licence

    /** Imports through the program's path and expects the Pro-only refusal naming the importer the path picked. */
    private void assertRefusedAsProOnly(String fileName, String contents, String importerDescription) throws Exception {
        File file = write(fileName, contents);
        List<String> dialogs = Collections.synchronizedList(new ArrayList<>());
        Thread watcher = dialogWatcher(dialogs, false);
        try {
            PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
            // fail throws an AssertionError, which catch (Exception) below does not catch, so an
            // import that succeeds still fails the test.
            fail(fileName + " imported without a Pro licence");
        } catch (ProOnlyException e) {
            // The prefix names the importer the path chose, so a file sent to a different Pro-only
            // importer also fails.
            assertTrue(e.getMessage(), e.getMessage().startsWith("The " + importerDescription + " importer is only available in the "));
        } catch (Exception e) {
            // Any other exception, such as a parse error, fails the test with the recorded dialog
            // titles attached.
            throw new AssertionError(fileName + ": " + e + " (dialogs: " + dialogs + ")", e);
        } finally {
            watcher.interrupt();
        }
        // The refusal must also come without any dialog being shown.
        assertEquals("dialogs shown while importing " + fileName, Collections.emptyList(), dialogs);
    }

    @Test
    public void proOnlyFormatsAreRefusedWithoutProLicence() throws Exception {
        // The samples are those of the direct importer tests; here each one must be refused
        // instead of imported.
        assertRefusedAsProOnly("two.phy", " 2 6\nseqA      ACGT-A\nseqB      ACGTTA\n", "PHYLIP format");
        assertRefusedAsProOnly("one.embl",
                "ID   ABC1; SV 1; linear; DNA; STD; SYN; 12 BP.\nXX\nAC   ABC1;\nXX\nDE   test\nXX\nFT   gene            1..6\nFT                   /gene=\"xyz\"\nXX\nSQ   Sequence 12 BP; 3 A; 3 C; 3 G; 3 T; 0 other;\n     acgtacgtac gt                                                      12\n//\n",
                "EMBL/Swiss-Prot");
        assertRefusedAsProOnly("two.pir", ">P1;prot1\nfirst protein\nMKVLA\nW*\n>P1;prot2\nsecond protein\nMKK*\n", "PIR/NBRF");
        assertRefusedAsProOnly("star.seq", "some header\n^^\nACGTACGTTT\n", "DNAStar");
        assertRefusedAsProOnly("one.gff", "##gff-version 3\nchr1\tsrc\tgene\t2\t5\t.\t+\t.\tID=g1;Name=g1\n##FASTA\n>chr1\nACGTACGTAC\n", "Sanger GFF files");
        // Places a sequence named chr1 beside the BED file before that file is imported.
        write("chr1.fasta", ">chr1\nACGTACGTACGT\n");
        assertRefusedAsProOnly("feat.bed", "chr1\t1\t5\tfeat1\t0\t+\nchr1\t6\t9\tfeat2\t0\t-\n", "BED annotation files");
    }

    @Test
    public void vectorNtiGenBankFileGoesToTheVectorNtiImporterNotTheGenBankOne() throws Exception {
        // same extension as genBank(); the contents pick the Vector NTI importer, which is Pro-only
        assertRefusedAsProOnly("pTest.gb",
                "LOCUS       pTest                     30 bp    DNA     circular SYN 01-JAN-2000\n" +
                "DEFINITION  test plasmid.\n" +
                "ACCESSION   pTest\n" +
                "COMMENT     This file is created by Vector NTI\n" +
                "COMMENT     VNTDBDATE|2851200|\n" +
                "COMMENT     VNTREPLTYPE|plasmid\n" +
                "COMMENT     Vector_NTI_Display_Data_(Do_Not_Edit!)\n" +
                "COMMENT        #1=(CRSite (CStringList) \"EcoRI\" \"GAATTC\" 2 6 1 5 0)\n" +
                "FEATURES             Location/Qualifiers\n" +
                "ORIGIN\n" +
                "        1 aaagaattca aaaccccggg gttttacgta\n" +
                "//\n", "Vector NTI sequence");
    }

    // ---- plain text: its importer claims no file by itself; the program offers it in the file type dialog

    @Test
    public void fileOfUnknownTypeCanBeImportedAsPlainTextFromTheFileTypeDialog() throws Exception {
        // The .dat extension and free text are what the file type dialog is expected to handle; no
        // other importer may take the file.
        File file = write("notes.dat", "line one\nline <two>\n");
        List<String> offered = Collections.synchronizedList(new ArrayList<>());
        // Started before the import so it is already polling when the dialog opens.
        Thread answerer = chooseInFileTypeDialog("Text file (plain)", offered);
        List<AnnotatedPluginDocument> documents;
        try {
            documents = PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
        } finally {
            answerer.interrupt();
        }
        // offered is checked as well as the result, so the plain-text choice must actually appear
        // in the combo box.
        assertTrue(offered.toString(), offered.contains("Text file (plain)"));
        assertEquals(1, documents.size());
        PluginDocument text = documents.get(0).getDocument();
        assertTrue(text instanceof com.nordedex.geneious.publicapi.implementations.TextDocument);
        // The text must come back exactly, angle brackets included and unescaped.
        assertEquals("line one\nline <two>\n", ((com.nordedex.geneious.publicapi.implementations.TextDocument) text).getText());
    }

    /** Answers the "File type of ..." dialog as a user would: records the offered types, picks one, presses OK. */
    private static Thread chooseInFileTypeDialog(final String type, final List<String> offered) {
        // Unlike dialogWatcher it keeps no seen list, so a dialog still showing at the next poll
        // is handled again and its types added again; offered may hold duplicates, which contains
        // tolerates.
        Thread answerer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(50);
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window window : Window.getWindows()) {
                            // String.valueOf turns a null title into 'null', so an untitled dialog
                            // is skipped instead of causing a NullPointerException.
                            if (window instanceof JDialog && window.isShowing() && String.valueOf(((JDialog) window).getTitle()).startsWith("File type of")) {
                                JComboBox<?> combo = find(window, JComboBox.class);
                                for (int i = 0; combo != null && i < combo.getItemCount(); i++) {
                                    offered.add(String.valueOf(combo.getItemAt(i)));
                                }
                                // If the type is not offered, the combo keeps its default choice
                                // and OK is still pressed.
                                if (combo != null && offered.contains(type)) {
                                    combo.setSelectedItem(type);
                                }
                                // A dialog with no exact OK button is disposed instead.
                                AbstractButton ok = findButton(window, "OK");
                                if (ok != null) {
                                    ok.doClick();
                                } else {
                                    window.dispose();
                                }
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        answerer.setDaemon(true);
        answerer.start();
        return answerer;
    }

    /**
     * Depth-first like findButton: returns the first component of the given class, the starting
     * component included, or null.
     */
    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- exports through the program's export path, read back through its import path

    private static AnnotatedPluginDocument twoSequenceAlignment() {
        // Builds a new alignment on each call: seqA with one gap and seqB ACGTTA, both six
        // columns.
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("aln",
                new DefaultNucleotideSequence("seqA", "ACGT-A"), new DefaultNucleotideSequence("seqB", "ACGTTA")));
    }

    private SequenceAlignmentDocument exportAlignmentAndImportBack(String fileName) throws Exception {
        File file = new File(folder.getRoot(), fileName);
        // The extension picks the exporter, which runs with default options; the file must exist
        // afterwards.
        PluginUtilities.exportDocuments(file, twoSequenceAlignment());
        assertTrue(file.getName(), file.isFile());
        // Only the first document read back is used, and importFile fails the test if any dialog
        // appears.
        return alignment(importFile(file).get(0).getDocument());
    }

    @Test
    public void nexusExportReadsBack() throws Exception {
        SequenceAlignmentDocument back = exportAlignmentAndImportBack("out.nex");
        assertEquals("seqB", back.getSequence(1).getName());
        assertEquals("ACGTTA", back.getSequence(1).getSequenceString());
    }

    @Test
    public void phylipExportWritesAlignment() throws Exception {
        // PHYLIP import is Pro-only (see proOnlyFormatsAreRefusedWithoutProLicence), so only the written file is checked
        File file = new File(folder.getRoot(), "out.phy");
        PluginUtilities.exportDocuments(file, twoSequenceAlignment());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // trim drops any leading spaces before the header 2 6, meaning two sequences of six
        // columns.
        assertTrue(text, text.trim().startsWith("2 6"));
        assertTrue(text, text.contains("ACGTTA"));
    }

    @Test
    public void megaExportReadsBack() throws Exception {
        assertEquals("ACGTTA", exportAlignmentAndImportBack("out.meg").getSequence(1).getSequenceString());
    }

    @Test
    public void fastaExportReadsBack() throws Exception {
        File file = new File(folder.getRoot(), "out.fasta");
        // A single exported sequence comes back as one sequence document, not a list, as the
        // sequence() check requires.
        PluginUtilities.exportDocuments(file, DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq1", "ACGTAC")));
        SequenceDocument back = sequence(importFile(file).get(0).getDocument());
        assertEquals("seq1", back.getName());
        assertEquals("ACGTAC", back.getSequenceString());
    }

    @Test
    public void newickExportReadsBack() throws Exception {
        // The tree comes from the import path itself and is exported without changes.
        AnnotatedPluginDocument tree = importFile("tree.newick", "((A:1,B:1):1,C:2);\n").get(0);
        File file = new File(folder.getRoot(), "out.newick");
        PluginUtilities.exportDocuments(file, tree);
        assertTrue(importFile(file).get(0).getDocument() instanceof TreeDocument);
    }

    @Test
    public void binaryChromatogramAndPdfFilesImportThroughTheProgramsPath() throws Exception {
        File scf = new File(folder.getRoot(), "trace.scf");
        // The chromatogram bytes come from ImportExportPluginsMoreTest.scf for bases ACGTTGCA, and
        // the same bases must come back.
        Files.write(scf.toPath(), ImportExportPluginsMoreTest.scf("ACGTTGCA"));
        List<AnnotatedPluginDocument> traces = importFile(scf);
        assertEquals(1, traces.size());
        assertEquals("ACGTTGCA", ((SequenceDocument) traces.get(0).getDocument()).getSequenceString());
        File pdf = new File(folder.getRoot(), "paper.pdf");
        Files.write(pdf.toPath(), ImportExportPluginsMoreTest.tinyPdf());
        List<AnnotatedPluginDocument> papers = importFile(pdf);
        assertEquals(1, papers.size());
        // The PDF document keeps its extension in its name, unlike the HTML page, which is named
        // page.
        assertEquals("paper.pdf", papers.get(0).getName());
    }
}
