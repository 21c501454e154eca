/*
 * Registers a single Ace importer and exporter with the plugin host, and reports the plugin's
 * name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class AceImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Ace importer";
    }

    @Override
    public String getDescription() {
        return "Provides ace (PHRAP) import";
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a major-version int, while the minimum on the next method is a
        // finer-grained string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * Each call builds a new array holding a fresh importer instance.
     */
    @Override
    public DocumentFileImporter getDocumentFileImporters()[] {
        return new DocumentFileImporter[]{new AceDocumentImporter()};
    }

    /**
     * Each call likewise returns a fresh exporter instance.
     */
    @Override
    public DocumentFileExporter getDocumentFileExporters()[] {
        return new DocumentFileExporter[]{new AceDocumentExporter()};
    }

}
