/*
 * Writes nucleotide sequences, given on their own or inside sequence lists, into one FASTQ file by
 * handing each sequence to FastqWriter through writeFastq. Progress is split into one subtask per
 * selected document, and a list document splits its share again per sequence. If writing fails
 * with an IOException, the partly written file is deleted before the exception is passed on.
 * FastqPairedExporter reuses writeFastq for its three output files.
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class FastqExporter extends DocumentFileExporter {

    public String getFileTypeDescription() {
        return "FastQ (Sanger)";
    }

    public String getDefaultExtension() {
        return ".fastq";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, and export unpacks any that are
        // sequence lists.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
        };
    }


    @Override
    public void export(File file, PluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
        PrintWriter writter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        try {
            progress.setMessage("Exporting to fastq format");
            // Each selected document gets an equal share of the bar, so with 4 documents each
            // beginSubtask moves progress on to the next quarter.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, documents.length);
            for(PluginDocument document : documents) {
                compositeProgressListener.beginSubtask();
                if(DocumentType.isSequenceList(document)) {
                    List<NucleotideSequenceDocument> docs = ((SequenceListDocument)document).getNucleotideSequences();
                    CompositeProgressListener compositeProgressListener2 = new CompositeProgressListener(compositeProgressListener, docs.size());
                    for(NucleotideSequenceDocument doc : docs) {
                        compositeProgressListener2.beginSubtask();
                        // The false argument is the isPairedFile flag, which the paired exporter
                        // sets to true.
                        writeFastq(writter, doc, progress, false);
                    }
                } else {
                    assert(document instanceof NucleotideSequenceDocument);
                    writeFastq(writter, (NucleotideSequenceDocument)document, progress, false);
                }

            }
        } catch (IOException ioe) {
            // The writer is closed before the file is deleted. The close in finally then runs a
            // second time on the already closed writer, which has no effect.
            writter.close();
            file.delete();
            throw ioe;
        } finally {
            writter.close();
        }
    }

    static void writeFastq(PrintWriter writter, NucleotideSequenceDocument doc, ProgressListener progress, boolean isPairedFile) throws IOException {
        FastqWriter.writeFastqSequence(writter, doc, progress, isPairedFile);
    }

    @Override
    public String getUniqueId() {
        return "fastqExporter";
    }

}
