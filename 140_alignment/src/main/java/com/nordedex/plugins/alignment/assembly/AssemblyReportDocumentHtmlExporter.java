/*
 * Exports an assembly report as an HTML file: the first selected report is rendered by
 * buildReportHtml with action tags off, so the file holds tick/cross characters and no document
 * links. The report is then written to the chosen file.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.LinkActions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jebl.util.ProgressListener;

public class AssemblyReportDocumentHtmlExporter extends DocumentFileExporter {

    @Override
    public String getFileTypeDescription() {
        return "Text (HTML)";
    }

    @Override
    public String getDefaultExtension() {
        return "html";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more selected reports, though export writes only the first.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(AssemblyReportDocument.class, 1, Integer.MAX_VALUE) };
    }

    @Override
    public Options getOptions() {
        return null;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        return getOptions();
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options _options) throws IOException {
        // buildReportHtml needs a LinkActions to register its options action on, and this one is
        // discarded after the call.
        LinkActions linkActions = new LinkActions("Unused");
        // try-with-resources closes the writer even when loading or writing fails. A
        // DocumentOperationException from loading the document is rethrown as an IOException.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            AssemblyReportDocument document = (AssemblyReportDocument) documents[0].getDocument();
            String htmlReport = document.buildReportHtml(linkActions, false);
            writer.write(htmlReport);
        } catch (DocumentOperationException e) {
            throw new IOException(e);
        }
    }
}
