/*
 * Exports documents to GFF through the platform's registered GFF exporter and writes sequences to
 * a temporary FASTA file. The exporter is looked up once at class load and again on any call that
 * finds it missing.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class GffExporter {

    private static DocumentFileExporter gffExporter = PluginUtilities.getDocumentFileExporter("gff");


    public static void exportToGff(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener) throws IOException, DocumentOperationException {

        // The lookup is retried while the field is still null, and a successful result is kept for
        // later calls.
        if (gffExporter == null) {
            gffExporter = PluginUtilities.getDocumentFileExporter("gff");
        }
        if (gffExporter == null) {
            throw new DocumentOperationException("<html>The 'GFF import/export' plugin seems to be disabled." +
                    " Please enable it in <i>'Preferences' -> 'Plugins and Features' -> 'Customize Feature Set'</i></html>");
        }
        Options gffExportOptions = gffExporter.getOptions(documents);

        // Starts from the exporter's own options for these documents and overrides two values:
        // sequences go to a FASTA file and strictness is lax.
        gffExportOptions.setStringValue("sequenceExport", "inFastaFile");
        gffExportOptions.setStringValue("strictness", "lax");

        gffExporter.export(file, documents, progressListener, gffExportOptions);

    }

    public static File writeSequencesToFasta(File tmpFolderLocation, List<AnnotatedPluginDocument> annotatedPluginDocuments) throws IOException, DocumentOperationException {

        // Each call creates a new, uniquely named file, for example sequences123.fasta, inside the
        // given folder.
        File file = Files.createTempFile(tmpFolderLocation.toPath(), "sequences", ".fasta").toFile();

        try(SafePrintWriter writer = new SafePrintWriter((new FileWriter(file)))) {

            for (AnnotatedPluginDocument document : annotatedPluginDocuments) {
                PluginDocument pluginDocument = document.getDocument();

                // A list contributes only its nucleotide sequences, and a single sequence
                // contributes one record. Any other document type writes nothing. Records from a
                // list are written from a parallel stream, so their order in the file is not
                // fixed.
                if (pluginDocument instanceof SequenceListDocument) {
                    SequenceListDocument sequenceList = (SequenceListDocument) pluginDocument;

                    sequenceList.getNucleotideSequences()
                                .parallelStream()
                                .forEach(s -> writeFastaRecord(writer, s));

                } else if (pluginDocument instanceof SequenceDocument) {
                    SequenceDocument sequenceDocument = (SequenceDocument) pluginDocument;

                    writeFastaRecord(writer, sequenceDocument);
                }
            }
            writer.flush();
        }
        return file;
    }

    private static void writeFastaRecord(SafePrintWriter writer, SequenceDocument s) {

        try {
            String description0 = s.getDescription();

            // A null or blank description is left out. Name r1 with description "  " gives ">r1",
            // and with "gene x" it gives ">r1 gene x".
            String fastaRecordHeader = ">" + s.getName() +(description0 == null || description0.trim().isEmpty() ? "" : (" " + description0));

            writer.println(fastaRecordHeader + System.lineSeparator() +  s.getSequenceString());

        } catch (IOException e) {
            // The exception is wrapped unchecked because this method runs inside a forEach lambda,
            // which cannot throw IOException.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
