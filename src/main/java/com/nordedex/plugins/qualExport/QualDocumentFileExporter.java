/*
 * Writes per-base quality scores of nucleotide sequences to a QUAL text file and, if the user
 * keeps the FASTA option on, writes the same sequences without gaps to a FASTA file beside it.
 * export opens the writers, then walks the selected documents. A sequence list is expanded into
 * its member sequences, and each sequence with qualities goes through writeDocument, which appends
 * one QUAL record and, if a FASTA exporter exists, one FASTA record. The first sequence without
 * qualities aborts the export with an IOException. Both writers are closed in a finally block.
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
import java.util.Collections;
import java.util.List;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class QualDocumentFileExporter extends DocumentFileExporter {

    private static final String EXPORT_FASTA_KEY = "exportFasta";

    public QualDocumentFileExporter() {
    }

    @Override
    public String getFileTypeDescription() {
        return "QUAL quality/Phred scores";
    }

    @Override
    public String getDefaultExtension() {
        return "qual";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with no upper limit.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false) };
    }

    @Override
    public Options getOptions() {
        Options options = new Options(QualDocumentFileExporter.class);
        // The option defaults to true, so a FASTA file is written unless the user clears the box.
        options.addBooleanOption(EXPORT_FASTA_KEY, "Export sequence documents in fasta format", true);
        return options;
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        SafePrintWriter writer = new SafePrintWriter(new FileWriter(file));
        FileWriter fastaWriter = null;
        FastaExporter fastaExporter = null;
        if((Boolean) options.getValue(EXPORT_FASTA_KEY)) {
            // The FASTA file goes in the same directory under the same base name, so reads.qual
            // gets reads.fasta next to it.
            fastaWriter = new FileWriter(new File(file.getParentFile(), FileUtilities.getFileNameWithoutExtension(file) + ".fasta"));
            fastaExporter = new FastaExporter(fastaWriter);
        }
        try {
            for (AnnotatedPluginDocument aDocument : documents) {
                PluginDocument document =  aDocument.getDocumentOrThrow(IOException.class);
                if (hasQualities(document)) {
                    writeDocument(writer, (NucleotideGraphSequenceDocument)document, fastaExporter);
                } else if (document instanceof SequenceListDocument) {
                    // The list is cast through a raw List to retype its elements. Each element is
                    // still checked by hasQualities before it is cast to a graph sequence.
                    List<NucleotideSequenceDocument> sequences = (List<NucleotideSequenceDocument>) (List) ((SequenceListDocument)document).getNucleotideSequences();
                    for (NucleotideSequenceDocument sequence : sequences) {
                        if (hasQualities(sequence)) {
                            writeDocument(writer, (NucleotideGraphSequenceDocument)sequence, fastaExporter);
                        } else {
                            // This aborts the whole export. Records already written for earlier
                            // sequences stay in the files, because the finally block still closes
                            // them.
                            throw new IOException(sequence.getName() + " does not have quality information.  Please select only sequences with quality information.");
                        }
                    }

                } else {
                    throw new IOException(document.getName() + " does not have quality information.  Please select only sequences with quality information.");
                }
            }
        }
        finally {
            // Closing in finally flushes and releases both files whether the loop finishes or
            // throws.
            writer.close();
            if(fastaWriter != null) {
                fastaWriter.close();
            }
        }
    }

    /**
     * Returns true only for a graph sequence document that reports qualities. Callers can then
     * cast to NucleotideGraphSequenceDocument without failing.
     */
    private boolean hasQualities(PluginDocument document) {
        if (document instanceof NucleotideGraphSequenceDocument) {
            return ((NucleotideGraphSequenceDocument)document).hasSequenceQualities();
        } else {
            return false;
        }
    }

    private void writeDocument(SafePrintWriter writer, NucleotideGraphSequenceDocument document, FastaExporter exporter) throws IOException {
        if(document.hasSequenceQualities()) {
            // For example, a 30-base sequence named "read 1" gets the header ">read_1 30bp".
            writer.println(">" + document.getName().replace(" ", "_") + " " + document.getSequenceLength() + "bp");
            // at most 24 quality values per line, each line terminated
            int charCount = 0;
            // i moves through the whole sequence, while charCount counts values on the current
            // line and resets after each line break. With 30 values this gives a line of 24 and
            // then a line of 6. A zero-length sequence gets only its header.
            int i = 0;
            while (i < document.getSequenceLength()) {
                for (; charCount < 24 && i < document.getSequenceLength(); charCount++, i++) {
                    // Each score is padded to at least two digits and followed by a space, so 7 is
                    // written as "07 ".
                    writer.print(padWithZeros(document.getSequenceQuality(i), 2) + " ");
                }
                charCount = 0;
                writer.println();
            }
        }
        if(exporter != null) {
            // Gaps are removed, so the FASTA record holds only the bases, under the unchanged
            // document name.
            exporter.exportSequences(Collections.singletonList(new BasicSequence(SequenceType.NUCLEOTIDE, Taxon.getTaxon(document.getName()), SequenceUtilities.removeGaps(document.getCharSequence()))));
        }
    }

    /**
     * Adds leading zeros until the text reaches the given length. Longer values are left as they
     * are, so (5, 2) gives "05" and (123, 2) gives "123".
     */
    public static String padWithZeros(int value, int length) {
        String converted = "" + value;
        while (converted.length() < length) {
            converted = "0" + converted;
        }
        return converted;
    }

    @Override
    public boolean mayDiscardInformation() {
        // Returns true because each QUAL record keeps only the name, length and quality scores of
        // a sequence.
        return true;
    }
}
