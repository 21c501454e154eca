/*
 * Writes the selected nucleotide sequences to a FASTQ file. export opens one writer for the whole
 * file and walks each selected document, expanding sequence lists into their member sequences. It
 * hands each sequence to writeDocument, which writes a four-line record or throws. Any
 * IOException, including one raised for cancellation, causes the partly written file to be deleted
 * before the exception is rethrown. Nothing is written unless License.isProVersion() returns true.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.License;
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
        return "FastQ";
    }

    public String getDefaultExtension() {
        return ".fastq";
    }

    /**
     * Accepts one or more nucleotide sequences, with no upper bound.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
        };
    }

    @Override
    public void export(File file, PluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
        // When this check fails, the call below is made and the method returns before the file is
        // opened, so no file is created.
        if (!License.isProVersion()) {
            NordedexGeneiousPlugin.a("FASTQ export");
            return;
        }

        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        try {
            progress.setMessage("Exporting to fastq format");
            // Each document gets an equal share of progress, and a list divides its share again
            // among its sequences, so with 2 documents where one is a list of 4 sequences, each of
            // those sequences gets one eighth.
            CompositeProgressListener documentProgress = new CompositeProgressListener(progress, documents.length);
            for (PluginDocument document : documents) {
                documentProgress.beginSubtask();
                if (DocumentType.isSequenceList(document)) {
                    SequenceListDocument sequenceList = (SequenceListDocument) document;
                    List<NucleotideSequenceDocument> nucDocs = sequenceList.getNucleotideSequences();
                    CompositeProgressListener listProgress = new CompositeProgressListener(documentProgress, nucDocs.size());
                    for (NucleotideSequenceDocument doc : nucDocs) {
                        listProgress.beginSubtask();
                        writeDocument(out, doc, progress);
                    }
                }
                else {
                    assert document instanceof NucleotideSequenceDocument;
                    writeDocument(out, (NucleotideSequenceDocument) document, progress);
                }

            }
        } catch (IOException e) {
            out.close();
            file.delete();
            throw e;
        } finally {
            out.close();
        }
    }

    private void writeDocument(PrintWriter out, NucleotideSequenceDocument document, ProgressListener progress) throws IOException {
        // Cancellation is checked once per sequence, against the top-level listener rather than
        // the per-document ones.
        if(progress.isCanceled()) {
            throw new IOException("Canceled");
        }
        if(document instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphDocument = (NucleotideGraphSequenceDocument) document;
            if(graphDocument.hasSequenceQualities()) {
                // Spaces are replaced so the name forms a single token, and the same name is
                // repeated on the '+' line.
                String name = graphDocument.getName().replace(' ', '_');
                out.println("@" + name);
                out.println(document.getCharSequence());
                out.println("+" + name);
                StringBuilder builder = new StringBuilder();
                int length = graphDocument.getSequenceLength();
                for(int i = 0; i < length; i++) {
                    // Phred+33 encoding, capped at '~'
                    char qualityChar = (char) Math.min(126, graphDocument.getSequenceQuality(i) + 33);
                    builder.append(qualityChar);
                    assert builder.length() == i + 1;
                    out.print(qualityChar);
                }
                out.println();
                return;
            }
        }
        // Reached for any sequence that is not a graph document or has no qualities, and this
        // aborts the whole export.
        throw new IOException("Can't export as fastq format because not all of the selected sequences have quality information");
    }

    @Override
    public String getUniqueId() {
        // Identifier under which this exporter is registered.
        return "fastqExporter";
    }
}
