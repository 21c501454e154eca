/*
 * Declares a plugin for the ace (PHRAP) format that provides one importer and one exporter, and
 * gives the range of API versions it supports.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class AceImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Ace importer";
    }

    public String getDescription() {
        return "Provides ace (PHRAP) import";
    }

    public String getVersion() {
        return "2026.1.3";
    }

    /**
     * Sets the upper bound of the supported API range, paired with the minimum below.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * Builds a new importer instance on every call instead of returning a shared one.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new AceDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Builds a new exporter instance on every call, like the importer above.
        return new DocumentFileExporter[] { new AceDocumentExporter() };
    }
}
