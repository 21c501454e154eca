/*
 * Writes exactly one sequence alignment to a pretty-printed JSON file. export loads the selected
 * document and checks its sequence count against the limit in JsonAlignmentExporterOptions. It
 * then converts the document with ConversionUtilities.toJsonAlignment and serialises the result
 * with the shared JacksonUtilities mapper. The selection signature and the length check both hold
 * it to a single alignment.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.jsonimportexport.transfer.JsonAlignment;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class JsonAlignmentExporter extends DocumentFileExporter {
    @Override
    public String getFileTypeDescription() {
        return "JSON (Alignments)";
    }

    @Override
    public String getDefaultExtension() {
        return ".json";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1),
        };
    }

    @Override
    public Options getOptions() {
        return new JsonAlignmentExporterOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        // The documents are ignored, so these are the same default options that getOptions()
        // returns.
        return getOptions(); // we don't yet know anything about the document
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options _options) throws IOException {
        // The cast assumes the options came from getOptions() here. Options of any other class
        // fail with a ClassCastException.
        JsonAlignmentExporterOptions options = (JsonAlignmentExporterOptions) _options;

        if (documents.length > 1) {
            throw new IOException(new DocumentOperationException("Cannot export more than one alignment at a time"));
        }

        // A null result means the document could not be loaded, and this is reported as an
        // IOException that names it.
        PluginDocument pluginDoc = documents[0].getDocumentOrNull();
        if (pluginDoc == null) {
            throw new IOException("Failed to load " + documents[0]);
        }

        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDoc;
        // The limit is checked before conversion, so an oversized alignment is rejected before any
        // JSON is built or the file is written.
        options.ensureNumberOfSequencesIsUnderLimit(alignment);

        JsonAlignment jsonAlignment = ConversionUtilities.toJsonAlignment(alignment);

        JacksonUtilities.MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, jsonAlignment);
    }

}
