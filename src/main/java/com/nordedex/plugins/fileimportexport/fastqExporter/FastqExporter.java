/*
 * Writes nucleotide sequences into one FASTQ file with Sanger scores, gzip-compressed or not.
 * Sequences can be selected singly or inside sequence lists. export opens a single writer for the
 * whole run and walks the documents in order, expanding each list into its sequences. Every record
 * goes through the static writeDocument, which hands it to FastqWriter. FastqPairedExporter also
 * calls writeDocument for its FASTQ records.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.privateApi.FastqWriter;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

class FastqExporter extends DocumentFileExporter{

    /**
     * Selects gzip or plain output and also varies the description, extension and unique id, so
     * both instances can be registered side by side.
     */
    private final boolean compressed;

    public FastqExporter(boolean compressed) {
        this.compressed = compressed;
    }

    public String getFileTypeDescription() {
        return compressed ? "FastQ Compressed (Sanger scores)" : "FastQ (Sanger scores)";
    }

    public String getDefaultExtension() {
        return compressed ? ".fastq.gz" : ".fastq";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of nucleotide sequences from one up to Integer.MAX_VALUE.
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)};
    }

    public void export(File file, PluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        // The gzip stream sits above the buffered file stream, so bytes are compressed before
        // buffering. The writer must be closed for the compressed output to be finished.
        SafePrintWriter writer = compressed ? new SafePrintWriter(new GZIPOutputStream(out)) : new SafePrintWriter(out);
        try {
            progress.setMessage("Exporting to fastq format");
            // Progress is split into one equal subtask per selected document.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, documents.length);
            for (PluginDocument document : documents) {
                compositeProgressListener.beginSubtask();
                if (DocumentType.isSequenceList(document)) {
                    List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)document).getNucleotideSequences();
                    // A list's share is split again per sequence. With two documents, one a list
                    // of 4 sequences, each of those sequences advances progress by one eighth.
                    CompositeProgressListener seqListProgressListener = new CompositeProgressListener(compositeProgressListener, sequences.size());
                    for (NucleotideSequenceDocument seq : sequences) {
                        seqListProgressListener.beginSubtask();
                        writeDocument(writer, seq, progress, true);
                    }
                } else {
                    // Anything that is not a sequence list is treated as a single nucleotide
                    // sequence. The cast throws ClassCastException if that does not hold and
                    // assertions are off.
                    assert document instanceof NucleotideSequenceDocument;
                    writeDocument(writer, (NucleotideSequenceDocument)document, progress, true);
                }
            }
        } catch (IOException ex) {
            // On an I/O failure the writer is closed and the partly written file deleted before
            // rethrowing. The finally block then closes the writer a second time.
            writer.close();
            file.delete();
            throw ex;
        } finally {
            writer.close();
        }
    }

    /**
     * Write a fastq file record.
     *
     * @param writer       a {@link jebl.util.SafePrintWriter} to write the record to
     * @param document     the document to write the record
     * @param progress     a {@link jebl.util.ProgressListener} to updated on the progress of writing the record
     * @param sangerScores whether to use Sanger scores
     *
     * @throws IOException If there was an error creating or writing to the fastq file
     */
    static void writeDocument(SafePrintWriter writer, NucleotideSequenceDocument document, ProgressListener progress, boolean sangerScores) throws IOException {
        // FastqPairedExporter also calls this, once per record, passing ProgressListener.EMPTY.
        FastqWriter.writeFastqSequence(writer, document, progress, sangerScores);
    }

    @Override
    public String getUniqueId() {
        // The id differs by compression so the two registered instances stay distinguishable.
        return compressed ? "fastqExporterCompressed" : "fastqExporter";
    }
}
