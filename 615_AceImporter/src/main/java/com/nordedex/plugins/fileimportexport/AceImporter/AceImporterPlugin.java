/*
 * Gives the host plugin framework a display name, description, version and supported API range,
 * and hands it one ace-file importer and one exporter; the getters keep no state between calls.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Registers the ace importer and exporter.
 */

public class AceImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Ace importer";
    }

    public String getDescription() {
        return "Provides ace (PHRAP) import";
    }

    public String getVersion() {
        return "2021.0.1";
    }

   
    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a whole number, while the lower bound below is a finer-grained
        // string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
       // Each call builds a new importer rather than reusing one, as the exporter getter below
       // also does.
       return new DocumentFileImporter[] {new AceDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new AceDocumentExporter()};
    }
}
