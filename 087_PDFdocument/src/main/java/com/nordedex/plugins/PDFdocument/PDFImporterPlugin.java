/*
 * Registers PDF support with the host as one importer, one combined exporter and external viewer,
 * and one document type for PDFPluginDocument. The exporter accepts a single selected document and
 * writes it by asking that document, through ExportableDocument, to stream itself as PDF.
 * Importers and document types are built as new arrays on each call, while the exporter array is
 * built once per plugin instance and the same array is returned every time.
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
     * Includes the leading period, so the exporter hands it back unchanged as its default
     * extension.
     */
    static final String PDF_EXTENSION = ".pdf";

    public String getName() {
        return "PDF importer/exporter";
    }

    public String getDescription() {
        return "Imports PDF documents";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is created on each call.
        return new DocumentFileImporter[] {
            new PDFDocumentImporter(),
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }

    /**
     * Built once when the plugin is constructed, so the same exporter object serves every export
     * request.
     */
    private DocumentFileExporter[] documentFileExporters = {
        new DocumentFileExporterAndExternalViewer() {
            // With both bounds at 1, the signature matches exactly one PDFPluginDocument, which is
            // why export reads only documents[0].
            static final int MIN_DOCUMENTS = 1;
            static final int MAX_DOCUMENTS = 1;
            private final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                    new DocumentSelectionSignature(PDFPluginDocument.class, MIN_DOCUMENTS, MAX_DOCUMENTS)
            };
            public String getFileTypeDescription()
            {
                return "PDF";
            }

            /**
             * @return a unique identifier for this file exporter.
             */
            public String getUniqueId()
            {
                return "pdf";
            }

            /**
             * @return the default filename extension for this type of file.  This should include the period.  For example, ".txt"
             */
            public String getDefaultExtension()
            {
                return PDF_EXTENSION;
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return selectionSignatures;
            }

            @Override
            public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                // The instanceof check guards the casts below; if the document is not exportable
                // or cannot produce PDF, the method returns without writing anything or raising an
                // error.
                if (documents[0] instanceof ExportableDocument && ((ExportableDocument)documents[0]).canExport(ExportableDocument.Format.PDF)) {
                    // The file is created or truncated only after the document has confirmed it
                    // can export PDF.
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                    if (((ExportableDocument)documents[0]).export(ExportableDocument.Format.PDF, out)) {
                        out.close();
                    }
                }
        }

            public String viewerAppEnvironmentVariableName() {
                return "PDFViewer";
            }

            public String[] defaultLinuxViewers() {
                // Candidate viewer program names offered for Linux, in this order.
                return new String[] {"evince", "xpdf", "kpdf", "epdf"};
            }
        }
    };


    public DocumentType[] getDocumentTypes() {
        // The icon is looked up by the file name "pdf32.png".
        return new DocumentType[]{
            new DocumentType("PDF Document", PDFPluginDocument.class, IconUtilities.getIcons("pdf32.png"))
        };
    }

}
