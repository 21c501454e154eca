/*
 * Registers an ace importer and exporter with the host plugin framework, along with the name,
 * description, version and supported API range it reports.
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
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number while the minimum is a dotted string; both sit in
        // major version 4.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[] {new AceDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new AceDocumentExporter()};
    }
}
