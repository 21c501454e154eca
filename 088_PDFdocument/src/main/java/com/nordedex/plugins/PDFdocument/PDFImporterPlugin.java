/*
 * Registers a plugin that supplies a PDF importer, one PDF exporter that also serves as an
 * external viewer, and the document type for PDF documents. Importing is handed to
 * PDFDocumentImporter. The exporter array is built once per plugin instance and returned on every
 * call, while importers and document types are built fresh on each call. Export takes the selected
 * document and opens the target file only when that document implements ExportableDocument and
 * reports it can produce PDF; the document then writes its own bytes.
 */
package com.nordedex.plugins.PDFdocument;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jebl.util.ProgressListener;

public class PDFImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "PDF importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Imports PDF documents";
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * The extension includes the leading dot and is returned by the exporter as its default.
     */
    static final String PDF_EXTENSION = ".pdf";

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call creates a new importer instance.
        return new DocumentFileImporter[]{
                new PDFDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // This returns the same field array every time, so the anonymous exporter and its
        // signature array are shared across callers.
        return exporters;
    }

    private DocumentFileExporter[] exporters = new DocumentFileExporter[] {
            new DocumentFileExporterAndExternalViewer() {

                // Equal minimum and maximum make the signature accept exactly one
                // PDFPluginDocument.
                static final int MIN_SELECTION = 1;
                static final int MAX_SELECTION = 1;

                private final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(PDFPluginDocument.class, MIN_SELECTION, MAX_SELECTION)
                };

                @Override
                public String getFileTypeDescription() {
                    return "PDF";
                }

                @Override
                public String getUniqueId() {
                    return "pdf";
                }

                @Override
                public String getDefaultExtension() {
                    return PDF_EXTENSION;
                }

                @Override
                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return selectionSignatures;
                }

                @Override
                public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                    // Only the first document is read, in line with the one-document signature
                    // declared above.
                    PluginDocument doc = documents[0];
                    // If the document is not exportable or cannot produce PDF, the method returns
                    // without error, and the file is neither created nor written because the
                    // stream opens only after both checks.
                    if(doc instanceof ExportableDocument) {
                        ExportableDocument exportable = (ExportableDocument)doc;
                        if(exportable.canExport(ExportableDocument.Format.PDF)) {
                            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                            // The document writes its PDF bytes into the buffered stream. Close,
                            // which flushes them to the file, is called when this returns true.
                            if(exportable.export(ExportableDocument.Format.PDF, out)) {
                                out.close();
                            }
                        }
                    }
                }


                @Override
                public String viewerAppEnvironmentVariableName() {
                    return "PDFViewer";
                }

                @Override
                public String[] defaultLinuxViewers() {
                    // These program names are returned in this fixed order.
                    return new String[]{ "evince", "xpdf", "kpdf", "epdf" };
                }
            }
    };

    @Override
    public DocumentType[] getDocumentTypes() {
        // This ties the display name and the pdf32.png icons to PDFPluginDocument, building a new
        // array on each call.
        return new DocumentType[] {
                new DocumentType("PDF Document", PDFPluginDocument.class, IconUtilities.getIcons("pdf32.png"))
        };
    }
}
