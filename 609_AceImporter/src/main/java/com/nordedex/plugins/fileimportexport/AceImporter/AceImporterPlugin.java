/*
 * Registers a plugin with the host that supplies one ace importer and one ace exporter, plus its
 * display name, description, version and supported API range.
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
        return "9.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is an int, while the lower bound below is a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance rather than returning a shared one.
        return new DocumentFileImporter[]{new AceDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call likewise builds a new exporter.
        return new DocumentFileExporter[]{new AceDocumentExporter()};
    }
}
