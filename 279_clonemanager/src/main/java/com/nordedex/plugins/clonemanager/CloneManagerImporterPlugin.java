/*
 * Registers a plugin that offers one file importer, a Cm5FileImporter, and supplies the plugin's
 * name, description, help text and version values.
 */
package com.nordedex.plugins.clonemanager;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class CloneManagerImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Clone Manager Importer";
    }

    public String getDescription() {
        return "Import files produced by Clone Manager (currently on .cm5 files)";
    }

    public String getHelp() {
        return "Help not currently available";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new Cm5FileImporter, so no importer instance is
        // shared between calls.
        return new DocumentFileImporter[] { new Cm5FileImporter() };
    }
}
