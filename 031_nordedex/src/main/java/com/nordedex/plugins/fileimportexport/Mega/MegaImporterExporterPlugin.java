/*
 * Registers a MEGA importer and a single MEGA exporter for .meg files. The exporter writes the
 * first selected alignment. It first lets the document export itself in MEGA format to a byte
 * stream. If the document is not an ExportableDocument, or its export returns false, it writes the
 * file again with jebl's MEGAExporter, using the document's jebl alignment and name.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.ExportableDocument$Format;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import jebl.evolution.io.MEGAExporter;
import jebl.util.ProgressListener;

public class MegaImporterExporterPlugin extends NordedexGeneiousPlugin
{

    public String getName()
    {
        return "MEGA importer/exporter";
    }

    public String getDescription()
    {
        return "Provides MEGA import/export";
    }

    public String getVersion()
    {
        return "3.0.6";
    }

    public int getMaximumApiVersion()
    {
        return 3;
    }

    public String getMinimumApiVersion()
    {
        return "3.2";
    }

    /**
     * A new importer is created on each call; the importer keeps its per-import state in fields.
     */
    public DocumentFileImporter[] getDocumentFileImporters()
    {
        return (new DocumentFileImporter[] {
            new MegaDocumentImporter()
        });
    }

    public DocumentFileExporter[] getDocumentFileExporters()
    {
        return (new DocumentFileExporter[] {
            new DocumentFileExporter() {


                public String getFileTypeDescription() {
                    return "MEGA";
                }

                public String getDefaultExtension() {
                    return ".meg";
                }

                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return selectionSignatures;
                }

                public void export(File file, PluginDocument documents[], ProgressListener progresslistener, Options options) throws IOException {
                    boolean exported = false;
                    // The selection signature asks for exactly one SequenceAlignmentDocument, so
                    // only the first document is written.
                    SequenceAlignmentDocument document = (SequenceAlignmentDocument)documents[0];
                    if(document instanceof ExportableDocument) {
                        // Opening the stream truncates the file; if the document's export returns
                        // false, the FileWriter below truncates it again, so partial output from
                        // the first attempt is discarded.
                        FileOutputStream stream = new FileOutputStream(file);
                        exported = ((ExportableDocument)document).export(ExportableDocument$Format.MEGA, stream);
                        stream.close();
                    }
                    // fall back to the jebl exporter when the document could not export itself
                    if(!exported) {
                        FileWriter writer = new FileWriter(file);
                        (new MEGAExporter(writer, null)).exportAlignment(document.asJeblAlignment(false), documents[0].getName());
                        writer.close();
                    }
                }

    
                public final int minimumDocuments = 1;
                public final int maximumDocuments = 1;
                // Accepts selections of exactly one SequenceAlignmentDocument.
                public DocumentSelectionSignature[] selectionSignatures = {
                    new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
                };
                
            }
        });
    }
}
