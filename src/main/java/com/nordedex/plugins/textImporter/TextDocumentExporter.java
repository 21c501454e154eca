/*
 * Writes the text of each selected text document into one file, in selection order, with no
 * separator between documents.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import jebl.util.ProgressListener;

/**
 * Exports text documents as a text file; several documents are written one after another.
 */
class TextDocumentExporter extends DocumentFileExporter {
    @Override
    public String getFileTypeDescription() {
        return "Text file";
    }

    @Override
    public String getDefaultExtension() {
        return "txt";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A minimum of 1 and a maximum of Integer.MAX_VALUE lets any non-empty selection of text
        // documents be exported.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(TextDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // The try-with-resources closes the writer even if loading a document fails, so the file
        // keeps whatever was written before the failure.
        try (Writer writer = new FileWriter(file)) {
            for (AnnotatedPluginDocument document : documents) {
                // The cast relies on the selection signature admitting only TextDocument
                // instances.
                writer.write(((TextDocument) document.getDocumentOrThrow(IOException.class)).getText());
            }
        }
    }
}
