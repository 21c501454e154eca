/*
 * Registers the ace importer with the host application as a plugin, giving its name, description
 * and API version bounds, and exposing a single AceDocumentImporter.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * This is the plugin class for the ace importer
 *
 */
public class AceImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Ace importer";
    }

    public String getDescription() {
        return "Provides ace (PHRAP) import";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is created on every call.
        DocumentFileImporter[] importers = new DocumentFileImporter[1];
        importers[0] = new AceDocumentImporter();
        return importers;
    }
}
