/*
 * Registers Endnote 8.0 import and export support with the host by handing out one importer and
 * one exporter through its getters. The importer array holds a single Endnote8Importer. The
 * exporter is an anonymous class that accepts publication documents and passes the target file,
 * documents and progress listener to the static Endnote8Exporter.export. Both arrays are built
 * once per plugin instance.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class EndnotePlugin extends NordedexGeneiousPlugin {

    DocumentFileImporter[] importers = new DocumentFileImporter[] {
            new Endnote8Importer()
    };
    
    
    DocumentFileExporter[] exporters = new DocumentFileExporter[] {
        new DocumentFileExporter() {
                       
            // A selection qualifies when it holds at least one PublicationDocument, with
            // Integer.MAX_VALUE as the upper bound.
            DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] { 
                    new DocumentSelectionSignature(PublicationDocument.class, 1, Integer.MAX_VALUE) };
    
            
            public String getFileTypeDescription() {
                return "Endnote 8.0";
            }

            
            public String getDefaultExtension() {
                return ".xml";
            }

            
            public String getUniqueId() {
                return "endnote";
            }

            
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return selectionSignatures;
            }

            
            public void export(File file, PluginDocument[] documents, ProgressListener progress, Options options) throws IOException 
            {
                // The options argument is not forwarded, so the output depends only on the file,
                // the documents and the progress listener.
                Endnote8Exporter.export(file, documents, progress);
            }
           
    }};

    
    public String getName() {
        return "Endnote import/export";
    }

    
    public String getDescription() {
        return "Provides import and export functions for Endnote 8.0 libraries.";
    }

    
    public String getVersion() {
        return "2026.0.2";
    }

    
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is given as a dotted string, unlike the integer maximum above.
        return "4.202602";
    }

    
    /**
     * Returns the field itself rather than a copy, so changes a caller makes to the array show up
     * in later calls.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return importers;
    }

}
