/*
 * Registers a plugin that supplies one ace (PHRAP) file importer and one exporter, plus the name,
 * description, version and supported API range that describe it.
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
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer inside a one-element array.
        return new DocumentFileImporter[]{new AceDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call likewise returns one new exporter for the same format.
        return new DocumentFileExporter[]{new AceDocumentExporter()};
    }
}
