/*
 * Registers PDF support with the host: an importer, an exporter that also serves as an external
 * viewer, and one document type. Import accepts a file only when the supplied first-line text
 * starts with the PDF header marker. It then parses the whole file into a PDFPluginDocument and
 * hands it to the callback. Export takes the single selected PDFPluginDocument and asks it to
 * write itself in PDF format to the target file. The importer array is rebuilt on every call,
 * while the exporter array is created once per plugin instance and shared.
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
import com.nordedex.utilities.GuiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jebl.util.ProgressListener;

public class PDFImporterPlugin extends NordedexGeneiousPlugin{

    public String getName() {
            return "PDF importer";
    }

    public String getDescription() {
            return "Imports PDF documents";
    }

    public String getVersion() {
            return "3.0.6";
    }

    public int getMaximumApiVersion() {
            return 3;
    }

    public String getMinimumApiVersion() {
            return "3.2";
    }

    /**
     * The anonymous importer holds no state, so returning a fresh instance each call costs nothing
     * but an allocation.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
            return new DocumentFileImporter[]{
                    new DocumentFileImporter(){

                            public final String getFileTypeDescription() {
                                    return "PDF";
                            }

                            public String[] getPermissibleExtensions() {
                                    return new String[]{".pdf"};
                            }

                            // Detection never reads the file; it looks only at the given text.
                            // Anything not starting with the header marker is rejected, whatever
                            // its extension.
                            public final AutoDetectStatus tentativeAutoDetect(File file, String filenameAndFirstLineText) {
                                    if(filenameAndFirstLineText.startsWith("%PDF-")) {
                                            return AutoDetectStatus.ACCEPT_FILE;
                                    }
                                    return AutoDetectStatus.REJECT_FILE;
                            }

                            public final void importDocuments(File file, ImportCallback annotatableDocumentImportCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
                                    try{
                                            // The constructor loads and parses the entire PDF, so
                                            // any read or parse failure surfaces here as an
                                            // IOException. Each imported file yields exactly one
                                            // document.
                                            annotatableDocumentImportCallback.addDocument(new PDFPluginDocument(file));
                                    }catch(IOException e) {
                                            String message = e.getMessage();
                                            // The message is cut at the first "org.pdfbox"
                                            // occurrence, so library class names are kept out of
                                            // what the user sees. For example, "Bad header
                                            // org.pdfbox.Parser" becomes "Bad header ".
                                            if(message.contains("org.pdfbox")){
                                                    message = message.substring(0, message.indexOf("org.pdfbox"));
                                            }
                                            throw new DocumentImportException(message);
                                    }
                            }
                }
            };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }

    /**
     * This array is built when the plugin is constructed, and getDocumentFileExporters returns the
     * same array every time.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[]{
            new DocumentFileExporterAndExternalViewer(){

                public final int minCount = 1, maxCount = 1;
                // The selection must be exactly one PDFPluginDocument (minimum 1, maximum 1),
                // which is why export can read element 0 directly.
                private final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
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

                // Only the first document is used. If it is not an ExportableDocument or refuses
                // PDF, the target file is never opened.
                public void export(File file, PluginDocument[] annotatableDocument, ProgressListener progressListener, Options options) throws IOException {
                    PluginDocument d = annotatableDocument[0];
                    if(d instanceof ExportableDocument) {
                        ExportableDocument ad = (ExportableDocument)d;
                                            if(ad.canExport(ExportableDocument.Format.PDF)){
                            // Opening the stream creates the file, or truncates it if it exists,
                            // before any bytes are written.
                            OutputStream out = new FileOutputStream(file);
                            if(ad.export(ExportableDocument.Format.PDF, out)){
                                out.close();
                            }
                        }
                    }
                }

                public String viewerAppEnvironmentVariableName() {
                        return "PDFViewer";
                }

                public String[] defaultLinuxViewers() {
                        return new String[]{"kpdf", "evince"};
                }
        }
    };


    /**
     * Declares a single document type backed by PDFPluginDocument, with its icon looked up by
     * resource name.
     */
    public DocumentType[] getDocumentTypes() {
            return new DocumentType[]{
                    new DocumentType("PDF Document", PDFPluginDocument.class, GuiUtils.getIcons("pdf32.png"))
            };
    }


}
