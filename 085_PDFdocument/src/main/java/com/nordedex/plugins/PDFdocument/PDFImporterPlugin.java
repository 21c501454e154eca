/*
 * Registers a Geneious plugin that imports PDF files as PDFPluginDocument objects and writes one
 * such document back out as a PDF file. The importer accepts files whose first bytes begin with
 * the PDF header. It wraps each file in a PDFPluginDocument and passes it to the import callback,
 * turning load failures into import errors. The exporter asks the selected document to write
 * itself in PDF format to the chosen file. The document type entry ties the document class to its
 * icon.
 */
package com.nordedex.plugins.PDFdocument;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jebl.util.ProgressListener;

/**
 * Import plugin for PDF documents.
 */
public class PDFImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "PDF importer/exporter";
    }

    public String getDescription() {
        return "Imports PDF documents";
    }

    public String getVersion() {
        return "4.6.5";
    }

    /*
     * Maximum Geneious API version with which this plugin is known to work.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.6";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new PDFDocumentImporter()
        };
    }

    static class PDFDocumentImporter extends DocumentFileImporter {
        public final String getFileTypeDescription() {
            return "PDF";
        }

        public String[] getPermissibleExtensions() {
            return new String[]{".pdf"};
        }

        /**
         * Accepts only content that starts with the PDF header marker, so "%PDF-1.4..." is
         * accepted and any other start is rejected, whatever the file extension.
         */
        public final AutoDetectStatus tentativeAutoDetect(File f, String firstFewBytesOfFileAsString) {
            String s = firstFewBytesOfFileAsString;
            return s.startsWith("%PDF-") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        }

        public final void importDocuments(File file, ImportCallback importCallback,
                                          ProgressListener progressListener1)
                throws IOException, DocumentImportException {
            try {
                importCallback.addDocument(new PDFPluginDocument(file));
            } catch (IOException e) {
                String m = e.getMessage();

                // Cuts the message at the first mention of the pdfbox package so only the text
                // before it reaches the user, e.g. "Bad file org.pdfbox.Foo failed" becomes "Bad
                // file ".
                if (m.contains("org.pdfbox")) {
                    m = m.substring(0, m.indexOf("org.pdfbox"));
                }
                throw new DocumentImportException(m);
            }
        }
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }

    /**
     * Created once per plugin instance, so every call to getDocumentFileExporters returns this
     * same array.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[] {
            new DocumentFileExporterAndExternalViewer() {
                // Limits export to a selection of exactly one PDFPluginDocument, which is why
                // export reads only documents[0].
                private final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(PDFPluginDocument.class, 1, 1)
                };

                public String getFileTypeDescription() {
                    return "PDF";
                }

                public String getDefaultExtension() {
                    return ".pdf";
                }

                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return selectionSignatures;
                }

                public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                    PluginDocument pluginDoc = documents[0];
                    // Nothing is written unless the document is exportable and can produce PDF,
                    // and the file is opened only after both checks pass.
                    if (pluginDoc instanceof ExportableDocument) {
                        ExportableDocument exportableDoc = (ExportableDocument)pluginDoc;
                        if (exportableDoc.canExport(ExportableDocument.Format.PDF))  {
                            OutputStream output = new FileOutputStream(file);
                            if (exportableDoc.export(ExportableDocument.Format.PDF, output)) {
                                output.close();
                            }
                        }
                    }
                }

                // Name of the environment variable that can point to an external PDF viewer;
                // defaultLinuxViewers lists programs to fall back on under Linux.
                public String viewerAppEnvironmentVariableName() {
                    return "PDFViewer";
                }

                public String[] defaultLinuxViewers() {
                    return new String[] {"kpdf", "evince"};
                }
            }
    };

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                new DocumentType("PDF Document", PDFPluginDocument.class, IconUtilities.getIcons("pdf32.png"))
        };
    }

}
