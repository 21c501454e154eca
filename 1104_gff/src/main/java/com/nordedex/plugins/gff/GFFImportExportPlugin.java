/*
 * Plugs GFF file support into the host application by reporting its name, description, help text,
 * version and supported API range, and by handing the host one importer and one exporter.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GFFImportExportPlugin extends NordedexGeneiousPlugin {
    
    public String getName() {
        return "GFF import/export";
    }

    public String getDescription() {
        return "Adds support for importing/exporting Sanger GFF files";
    }

    public String getHelp() {
    	return "";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new array on each call, so each caller gets its own importer instance.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
            new GffDocumentImporter()
        };
    }
    
    /**
     * Like the importer list, this creates a fresh exporter on each call.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new GFFFileExporter()
        };
    }
}
