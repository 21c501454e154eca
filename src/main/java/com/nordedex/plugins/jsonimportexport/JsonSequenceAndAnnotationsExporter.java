/*
 * Exports one or more nucleotide or protein sequence documents as pretty-printed JSON made of
 * sequence-and-annotation objects. export casts the options to this exporter's own options type
 * and lazily flattens each selected document into converted sequences for both alphabets. It
 * optionally truncates that stream to a maximum count and hands it to exportSequences, which
 * serializes it with the shared Jackson mapper. Documents are only loaded and converted while the
 * mapper consumes the stream.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAndAnnotations;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Stream;

import jebl.util.ProgressListener;

public class JsonSequenceAndAnnotationsExporter extends DocumentFileExporter {
    @Override
    public String getFileTypeDescription() {
        return "JSON (Sequence and Annotations)";
    }

    @Override
    public String getDefaultExtension() {
        return ".json";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts a selection of one or more nucleotide sequences, or one or more protein
        // sequences.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions() {
        return new JsonSequenceAndAnnotationsExporterOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        return getOptions();
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options _options) throws IOException {
        // The cast assumes the options object came from getOptions; any other Options type throws
        // ClassCastException here.
        JsonSequenceAndAnnotationsExporterOptions options = (JsonSequenceAndAnnotationsExporterOptions)_options;
        int cutoff = options.getMaxNumSequencesToExport();

        Stream<JsonSequenceAndAnnotations> jsonSequenceStream = Arrays.stream(documents)
                .flatMap(doc -> {
                    try {
                        PluginDocument pluginDocument = doc.getDocument();
                        // Each document is asked for both alphabets and the two streams are
                        // concatenated, so within one document nucleotide results come before
                        // protein results.
                        Stream<JsonSequenceAndAnnotations> nucleotideSequences = ConversionUtilities.toSequenceStream(pluginDocument, SequenceDocument.Alphabet.NUCLEOTIDE);
                        Stream<JsonSequenceAndAnnotations> proteinSequences = ConversionUtilities.toSequenceStream(pluginDocument, SequenceDocument.Alphabet.PROTEIN);
                        return Stream.concat(nucleotideSequences, proteinSequences);
                    } catch (DocumentOperationException e) {
                        // Stream lambdas cannot throw checked exceptions, so the failure is
                        // rethrown unchecked; because the stream is lazy it actually surfaces
                        // during exportSequences, not at this point.
                        throw new RuntimeDocumentOperationException(e);
                    }
                });
        // A cutoff of zero or less means no limit; with a cutoff of 5 and two documents of 4
        // sequences each, all 4 of the first and 1 of the second are written.
        if(cutoff > 0) {
            jsonSequenceStream = jsonSequenceStream.limit(cutoff);
        }

        exportSequences(jsonSequenceStream, file);

    }

    /**
     * Exports a {@link Stream} of objects to a file as pretty-printed JSON.
     *
     * @param sequenceStream A stream of sequences to export
     * @param file The file to write to
     * @throws  IOException thrown on failure to export the sequences
     */
    @SuppressWarnings("WeakerAccess")
    public static void exportSequences(Stream<?> sequenceStream, File file) throws IOException {
        JacksonUtilities.MAPPER.writer().withDefaultPrettyPrinter().writeValue(file, sequenceStream);
    }

}
