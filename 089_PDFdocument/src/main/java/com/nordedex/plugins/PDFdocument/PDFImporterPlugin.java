/*
 * Registers a plugin that imports PDF files and exports one PDFPluginDocument back to a PDF file,
 * with the exporter also able to open the file in an external viewer. The host reaches the
 * importer, the exporter and the document type through the three array getters. The exporter array
 * is built once per plugin instance, while the importer and document-type arrays are built fresh
 * on each call.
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

public class PDFImporterPlugin extends NordedexGeneiousPlugin{
    /**
     * Package-visible and static, so other classes in this package can share the same extension,
     * here used as the exporter's default.
     */
    static final String PDF_EXTENSION = ".pdf";

    public String getName() {
        return "PDF importer/exporter";
    }

    public String getDescription() {
        return "Imports PDF documents";
    }

    public String getVersion() {
        return "2027.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    /**
     * Each call makes a new array holding a new PDFDocumentImporter.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        DocumentFileImporter[] importers =
                {new PDFDocumentImporter()};
        return importers;
    }

    /**
     * Returns the same array and exporter object on every call, since the field is set once when
     * the plugin is constructed.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    private DocumentFileExporter[] exporters = new DocumentFileExporter[] {
            new DocumentFileExporterAndExternalViewer() {
                static final int MIN_DOCUMENTS = 1;
                static final int MAX_DOCUMENTS = 1;
                // Accepts exactly one PDFPluginDocument (minimum 1, maximum 1), which is why
                // export reads only documents[0].
                private final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
                        new DocumentSelectionSignature(PDFPluginDocument.class, MIN_DOCUMENTS, MAX_DOCUMENTS)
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

                public void export(File pdfFile, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                    ExportableDocument document;
                    // Short-circuit evaluation assigns document only after the instanceof check
                    // passes; if the check fails or PDF is unsupported, export returns without
                    // opening or creating the file.
                    if((documents[0]) instanceof ExportableDocument && (document = (ExportableDocument)(documents[0])).canExport(ExportableDocument.Format.PDF)) {
                        // FileOutputStream creates or truncates the file; closing in finally
                        // flushes the buffer and releases the file even if document.export throws.
                        OutputStream stream = new BufferedOutputStream(new FileOutputStream(pdfFile));
                        try {
                            document.export(ExportableDocument.Format.PDF, stream);
                        } finally {
                            stream.close();
                        }
                    }
                }

                @Override
                public String viewerAppEnvironmentVariableName() {
                    return "PDFViewer";
                }

                @Override
                public String[] defaultLinuxViewers() {
                    // Fixed list of Linux viewer program names offered to the viewer interface.
                    return new String[]{"evince","xpdf","kpdf","epdf"};
                }
            }
    };

    public DocumentType[] getDocumentTypes() {
        // Ties the display name and PDFPluginDocument class to the icons loaded from pdf32.png.
        DocumentType pdfDocType = new DocumentType(
                "PDF Document",
                PDFPluginDocument.class,
                IconUtilities.getIcons("pdf32.png")
        );
        return new DocumentType[] {pdfDocType};
    }
}
