/*
 * Registers a plugin that exposes one importer and one exporter, with its name, description,
 * version and supported API range.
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
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum string starts with 4, matching the maximum of 4, so change both together.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * Each call builds a new importer inside a one-element array.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new AceDocumentImporter()};
    }

    /**
     * An exporter is also supplied, so the plugin both reads and writes.
     */
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new AceDocumentExporter()};
    }
}
