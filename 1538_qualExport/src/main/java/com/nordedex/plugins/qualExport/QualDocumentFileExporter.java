/*
 * Writes the per-base quality scores of nucleotide sequences to a QUAL text file. It can also
 * write their bases to a FASTA file with the same base name in the same folder. For each selected
 * document, export writes a sequence that carries qualities directly and writes each nucleotide
 * sequence of a sequence list; any other document raises an IOException. writeDocument emits a
 * header line and then the scores, 24 per line, and passes the same sequence to the FASTA writer
 * when there is one. Both writers are closed in a finally block, so records written before a
 * failure remain in the files.
 */
package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

public class QualDocumentFileExporter extends DocumentFileExporter {

    @Override
    public String getFileTypeDescription() {
        return "Quality (Phred scores)";
    }

    @Override
    public String getDefaultExtension() {
        return "qual";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts a selection of one or more nucleotide sequences, with no upper limit.
        return new DocumentSelectionSignature[] {
            DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        Options options = new Options(QualDocumentFileExporter.class);
        // export reads this value back under the same "exportFasta" key, so both strings must
        // match. The option is on by default.
        options.addBooleanOption("exportFasta", "Export sequence documents in fasta format", true);
        return options;
    }

    /**
     * Exports the given documents
     *
     * @param file      the File to write to
     * @param documents the documents to export.
     * @param progress  not used
     * @param options   the export options; "exportFasta" also writes a .fasta file next to the given file
     * @throws java.io.IOException if there is an error during writing or a sequence has no quality information
     */
    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
        // The QUAL file is created or truncated before any document is checked, so a failure on
        // the first document still leaves an empty file.
        PrintWriter out = new PrintWriter(new FileWriter(file));
        FileWriter faawriter = null;
        FastaExporter faaout = null;
        boolean exportFasta = (Boolean) options.getValue("exportFasta");
        if (exportFasta) {
            // The FASTA name comes from the QUAL file name, so reads.qual gives reads.fasta in the
            // same directory.
            faawriter = new FileWriter(new File(file.getParentFile(), FileUtilities.getFileNameWithoutExtension(file) + ".fasta"));
            faaout = new FastaExporter(faawriter);
        }
        try {
            for (AnnotatedPluginDocument document : documents) {
                PluginDocument doc = document.getDocumentOrThrow(IOException.class);
                if (hasQualityInformation(doc)) {
                    writeDocument(out, (NucleotideGraphSequenceDocument) doc, faaout);
                } else if (doc instanceof SequenceListDocument) {
                    List<? extends NucleotideSequenceDocument> seqDocs = ((SequenceListDocument) doc).getNucleotideSequences();
                    for (NucleotideSequenceDocument nsd : seqDocs) {
                        if (hasQualityInformation(nsd)) {
                            writeDocument(out, (NucleotideGraphSequenceDocument) nsd, faaout);
                        } else {
                            throw new IOException(nsd.getName() + " does not have quality information.  Please select only sequences with quality information.");
                        }
                    }
                } else {
                    throw new IOException(doc.getName() + " does not have quality information.  Please select only sequences with quality information.");
                }
            }
        } finally {
            // Closing flushes buffered output. The FastaExporter writes through faawriter, so
            // closing faawriter is the only close done for the FASTA output.
            out.close();
            if (faawriter != null) {
                faawriter.close();
            }
        }
    }

    /**
     * Only graph sequences that report qualities return true. Lists and plain sequences return
     * false, so export handles them in its other branches.
     */
    private boolean hasQualityInformation(PluginDocument doc) {
        if (doc instanceof  NucleotideGraphSequenceDocument) {
            return ((NucleotideGraphSequenceDocument) doc).hasSequenceQualities();
        } else {
            return  false;
        }

    }

    private void writeDocument(PrintWriter out, NucleotideGraphSequenceDocument doc, final FastaExporter faaout) throws IOException {
        if (doc.hasSequenceQualities()) {
            // Spaces in the name become underscores, so a 50-base sequence named "read 1" gives
            // the header ">read_1 50bp".
            out.println(">" + doc.getName().replace(" ", "_") + " " + doc.getSequenceLength() + "bp");
            // 24 quality values per line
            int j = 0;
            // j counts across all bases while i restarts on each line. For 50 bases this gives
            // lines of 24, 24 and 2 values, each value followed by a space.
            while (j < doc.getSequenceLength()) {
                for (int i = 0; i < 24 && j < doc.getSequenceLength(); i++, j++) {
                    out.print(padWithZeros(doc.getSequenceQuality(j), 2) + " ");
                }
                out.println();
            }
        }
        if (faaout != null) {
            // The FASTA record keeps the original name with its spaces and has gaps removed, so
            // its length can differ from the bp count in the QUAL header.
            faaout.exportSequences(Collections.singletonList(
                    new BasicSequence(SequenceType.NUCLEOTIDE, Taxon.getTaxon(doc.getName()), SequenceUtilities.removeGaps(doc.getCharSequence()))
            ));
        }
    }

    /**
     * Left-pads the decimal text with zeros up to length and leaves longer numbers unchanged. For
     * example, (7, 2) gives "07" and (123, 2) gives "123".
     */
    public static String padWithZeros(int number, int length) {
        String numberString = number + "";
        while (numberString.length() < length) {
            numberString = "0" + numberString;
        }
        return numberString;
    }

    /**
     * Tells the host that this export can lose information, since only names, quality scores and
     * bases are written.
     */
    public boolean mayDiscardInformation() {
        return true;
    }
}
