/*
 * Registers the PDF support with the host: one importer, one PDF document type with its icon, and
 * one exporter that can also open files in an external viewer. The exporter accepts a selection of
 * exactly one PDFPluginDocument. It writes that document through its ExportableDocument PDF export
 * into a buffered file stream. Identity strings and the supported API range come from plain
 * getters.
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
    /**
     * The exporter uses this as its default extension, while the importer lists its own literal
     * ".pdf".
     */
    static final String PDF_EXTENSION = ".pdf";

    public String getName() {
        return "PDF importer/exporter";
    }

    public String getDescription() {
        return "Imports PDF documents";
    }

    public String getVersion() {
        return "9.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    /**
     * A new importer is built on each call, whereas the exporter array below is created once per
     * plugin instance and the same array is returned every time.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new PDFDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    private DocumentFileExporter[] exporters = new DocumentFileExporter[] {
            new DocumentFileExporterAndExternalViewer() {
                // Both bounds are 1, so the signature matches a selection of exactly one document.
                final static int minCount = 1;
                final static int maxCount = 1;                

                private final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
                        new DocumentSelectionSignature(PDFPluginDocument.class, minCount, maxCount)
                };

                public String getFileTypeDescription() {
                    return "PDF";
                }

                public String getUniqueId() {
                    return "pdf";
                }

                public String getDefaultExtension() {
                    return PDF_EXTENSION;
                }

                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return selectionSignatures;
                }

                // Only the first document is used, which the one-document selection signature
                // allows. No output stream is opened unless the document is an ExportableDocument
                // that accepts the PDF format.
                public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options) throws IOException {
                    PluginDocument pd = pluginDocuments[0];
                    if (pd instanceof ExportableDocument) {
                        ExportableDocument ed = (ExportableDocument)pd;
                        if (ed.canExport(ExportableDocument.Format.PDF)) {
                            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                            if (ed.export(ExportableDocument.Format.PDF, out))
                                out.close();
                        }
                    }
                }

                // Supplies the environment variable name and, below, the Linux program names for
                // the viewer side of DocumentFileExporterAndExternalViewer.
                public String viewerAppEnvironmentVariableName() {
                    return "PDFViewer";
                }

                public String[] defaultLinuxViewers() {
                    return new String[] {"kpdf", "evince", "epdf", "xpdf"};
                }
            },
    };

    /**
     * Ties the "PDF Document" type name and the pdf32.png icons to PDFPluginDocument, the class
     * the importer produces and the exporter selects.
     */
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {
            new DocumentType("PDF Document", PDFPluginDocument.class, IconUtilities.getIcons("pdf32.png"))
        };
    }
}
