/*
 * Registers PDF support with the host: one importer, one document type with its icon, and one
 * exporter that also opens files in an external viewer. The importer and exporter share the ".pdf"
 * extension constant. Export hands the single selected document's own PDF bytes to the chosen
 * file.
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
     * Package-visible so PDFDocumentImporter can list the same extension the exporter uses as its
     * default.
     */
    static final String PDF_EXTENSION = ".pdf";

    public String getName() {
        return "PDF importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Imports PDF documents";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new PDFDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }

    /**
     * Built once per plugin instance, so every call to getDocumentFileExporters returns this same
     * array and the same exporter object.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[]{
            new DocumentFileExporterAndExternalViewer() {

                // Minimum and maximum are both 1, so the exporter is offered only when exactly one
                // PDFPluginDocument is selected.
                static final int SELECTION_MIN = 1;
                static final int SELECTION_MAX = 1;

                private final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(PDFPluginDocument.class, SELECTION_MIN, SELECTION_MAX)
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

                public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options) throws IOException {

                    // Only the first document is used, which the one-document selection signature
                    // makes the whole selection.
                    PluginDocument pDoc = pluginDocuments[0];

                    // If the document is not exportable or cannot produce PDF, nothing is written
                    // and the method returns without reporting an error.
                    if (pDoc instanceof ExportableDocument) {

                        ExportableDocument eDoc = (ExportableDocument) pDoc;

                        if (eDoc.canExport(ExportableDocument.Format.PDF)) {

                            // The target file is created or truncated before the document writes
                            // its saved PDF bytes into the buffered stream.
                            OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                            boolean ok = eDoc.export(ExportableDocument.Format.PDF, output);
                            if (ok) output.close();

                        }

                    }

                }



                    // Name handed to the external-viewer support as the environment variable for
                    // choosing the PDF viewer program.
                    public String viewerAppEnvironmentVariableName() {
                        return "PDFViewer";
                    }

                    // Candidate viewer programs for Linux, given in this order.
                    public String[] defaultLinuxViewers() {
                        return new String[]{"kpdf", "evince", "epdf", "xpdf"};
                    }
            },
            };

    /**
     * Ties the "PDF Document" type name and the pdf32.png icons to PDFPluginDocument.
     */
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                new DocumentType("PDF Document", PDFPluginDocument.class, IconUtilities.getIcons("pdf32.png"))
        };
    }

}
