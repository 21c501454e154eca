/*
 * Writes selected nucleotide sequences, or every nucleotide sequence inside selected sequence
 * lists, into one FASTQ file, gzip-compressed when the instance was built with isCompressed.
 * Export opens one writer, walks the documents in order and sends each sequence through
 * writeSequence, which hands the work to FastqWriter. The paired exporter in this package reuses
 * writeSequence and shouldReplaceDotNumberSuffix. Whether spaces in names become underscores comes
 * from the options object, or from a stored preference when no options are given.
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
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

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
     * Set at construction and fixed; it selects the description, extension, unique id and whether
     * output passes through gzip.
     */
    private final boolean isCompressed;

    public FastqExporter(boolean isCompressed) {
        super();
        this.isCompressed = isCompressed;
    }

    public String getFileTypeDescription() {
        return isCompressed ? "FastQ Compressed (Sanger scores)" : "FastQ (Sanger scores)";
    }

    public String getDefaultExtension() {
        return isCompressed ? ".fastq.gz" : ".fastq";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
        };
    }

    /**
     * Reads a stored preference that defaults to true when absent; the single-file export below
     * passes false instead, so only the paired exporter uses this value.
     */
    static boolean shouldReplaceDotNumberSuffix(){
        return UserEditablePreferences.getBooleanSettingIfNotPresent("FastQExport.replaceDotNumberSuffixForPairedReads", true);
    }

    @Override
    public Options getProgrammaticOptions() {
        return new FastqExporterOptions();
    }
    
    public void export(File file, PluginDocument[] wrappedDocuments, ProgressListener progressListener, Options options) throws IOException {
        OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(file));
        // When compressed, the gzip stream sits between the writer and the buffered file stream,
        // so the writer has to be closed for the compressed data to be finished.
        SafePrintWriter writer = isCompressed ? new SafePrintWriter(new GZIPOutputStream(fileOutputStream)) : new SafePrintWriter(fileOutputStream);
        boolean replaceSpaces = FastqExporterOptions.shouldReplaceSpaces(options);
        try {
            progressListener.setMessage("Exporting to fastq format");
            // Progress is split evenly across documents, and within a sequence list again across
            // its sequences, so each sequence of a 4-sequence list in a 2-document export advances
            // progress by an eighth.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, wrappedDocuments.length);
            for(PluginDocument document : wrappedDocuments) {
                compositeProgressListener.beginSubtask();
                if(DocumentType.isSequenceList(document)) {
                    SequenceListDocument asSequenceList = (SequenceListDocument) document;
                    List<NucleotideSequenceDocument> nucleotideSequenceDocuments = asSequenceList.getNucleotideSequences();
                    CompositeProgressListener sequenceProgressListener = new CompositeProgressListener(compositeProgressListener, nucleotideSequenceDocuments.size());
                    for (NucleotideSequenceDocument nucleotideSequenceDocument : nucleotideSequenceDocuments) {
                        sequenceProgressListener.beginSubtask();
                        writeSequence(writer, nucleotideSequenceDocument, progressListener, true, replaceSpaces, false);
                    }
                } else {
                    // Anything that is not a sequence list is treated as a single nucleotide
                    // sequence, and the cast throws ClassCastException for any other type.
                    assert(document instanceof NucleotideSequenceDocument);
                    NucleotideSequenceDocument nucleotideSequenceDocument = (NucleotideSequenceDocument)document;
                    writeSequence(writer, nucleotideSequenceDocument, progressListener, true, replaceSpaces, false);
                }

            }
        } catch (IOException e) {
            writer.close();
            file.delete();
            throw e;
        }
        finally{
            writer.close();
        }
    }

    /**
     * Thin wrapper that passes the caller's three flags through unchanged and fixes FastqWriter's
     * fifth argument to false.
     */
    static void writeSequence(SafePrintWriter writer, NucleotideSequenceDocument nucleotideSequenceDocument, ProgressListener progressListener, boolean skipTrailingGapsAndGapsInQualityScores,
                              boolean replaceSpacesWithUnderScores, boolean replaceDotNumberSuffixForPairedReads) throws IOException {
        FastqWriter.writeFastqSequence(writer, nucleotideSequenceDocument, progressListener, skipTrailingGapsAndGapsInQualityScores, false, replaceSpacesWithUnderScores, replaceDotNumberSuffixForPairedReads);
    }

    
    /**
     * Separate ids keep the compressed and plain variants distinct when both are registered.
     */
    public String getUniqueId() {
        return isCompressed ? "fastqExporterCompressed" : "fastqExporter";
    }
}
