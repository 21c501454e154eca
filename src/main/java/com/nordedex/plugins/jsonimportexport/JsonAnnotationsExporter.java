/*
 * Exports the annotations of selected nucleotide or protein sequences as a pretty-printed JSON
 * array, one JsonSequenceAnnotations per document. Each entry holds the document name and its
 * annotations converted by JsonSequenceAnnotationsFunction. Both lists come from Guava
 * Lists.transform, which builds lazy views, so conversion happens while the shared
 * JacksonUtilities mapper writes the file.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAnnotations;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class JsonAnnotationsExporter extends DocumentFileExporter {
    
    public String getFileTypeDescription() {
        return "JSON (Annotations only)";
    }

    public String getDefaultExtension() {
        return ".json";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE), DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)};
    }

    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // The output array keeps the order of the documents array.
        List<JsonSequenceAnnotations> sequencesAndAnnotations = Lists.transform(Arrays.asList(documents), new Function<PluginDocument, JsonSequenceAnnotations>() {
            @Override
            @Nullable
            public JsonSequenceAnnotations apply(PluginDocument input) {
                // The cast relies on the selection signatures admitting only nucleotide and
                // protein sequences.
                SequenceDocument document = (SequenceDocument) input;
                return new JsonSequenceAnnotations(
                        document.getName(),
                        Lists.transform(document.getSequenceAnnotations(),
                                new JsonSequenceAnnotationsFunction())
                );
            }
        });

        JacksonUtilities.MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, sequencesAndAnnotations);
    }
}
