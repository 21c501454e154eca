/*
 * Registers the ace importer with the host plugin framework. It supplies the plugin's name,
 * description and version, states the supported API range, and exposes a single
 * AceDocumentImporter.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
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
        return "4.6.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.6";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call creates a new importer instance.
        return new DocumentFileImporter[] { new AceDocumentImporter() };
    }
}
