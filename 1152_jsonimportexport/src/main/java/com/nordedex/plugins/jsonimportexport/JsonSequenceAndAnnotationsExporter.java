/*
 * Exports selected nucleotide or protein sequence documents as one pretty-printed JSON array of
 * JsonSequenceAndAnnotations. Each document is converted by ConversionUtilities.toSequenceStream
 * twice, once per alphabet, and the two streams are joined. The per-document streams are then
 * flattened in selection order. An optional cutoff from JsonSequenceAndAnnotationsExporterOptions
 * truncates the combined stream before exportSequences hands it to the shared JacksonUtilities
 * mapper.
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
import java.util.function.Function;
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
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // The cast requires options built by getOptions, and a cutoff of 0 means no limit.
        int cutoff = ((JsonSequenceAndAnnotationsExporterOptions) options).getMaxNumSequencesToExport();

        Stream<JsonSequenceAndAnnotations> jsonSequenceStream = Arrays.stream(documents)
                .map(doc -> {
                    try {
                        PluginDocument pluginDocument = doc.getDocument();
                        Stream<JsonSequenceAndAnnotations> nucleotideSequences = ConversionUtilities.toSequenceStream(pluginDocument, SequenceDocument.Alphabet.NUCLEOTIDE);

                        Stream<JsonSequenceAndAnnotations> proteinSequences = ConversionUtilities.toSequenceStream(pluginDocument, SequenceDocument.Alphabet.PROTEIN);
                        // Nucleotide results come before protein results for each document.
                        return Stream.concat(nucleotideSequences, proteinSequences);
                    } catch (DocumentOperationException e) {
                        throw new RuntimeDocumentOperationException(e);
                    }
                })
                .flatMap(Function.identity());

        // The stream is lazy, so limit stops pulling elements once the cutoff is reached. With
        // cutoff 3 and two documents yielding 2 sequences each, both from the first and one from
        // the second are written.
        if(cutoff > 0) {
            jsonSequenceStream = jsonSequenceStream.limit(cutoff);
        }

        exportSequences(jsonSequenceStream, file);
    }
    
    /**
     * Writes the given stream as pretty-printed JSON to file through the shared mapper; no export
     * option is applied here.
     */
    public static void exportSequences(Stream<?> objects, File file) throws IOException {
        JacksonUtilities.MAPPER.writer()
                .withDefaultPrettyPrinter()
                .writeValue(file, objects);
    }
}
