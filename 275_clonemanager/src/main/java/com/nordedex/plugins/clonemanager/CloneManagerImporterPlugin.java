/*
 * Declares a plugin for the host application that supplies descriptive strings and API version
 * bounds, and registers one Cm5 file importer.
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
        return "2027.0.2";
    }

    /**
     * The minimum API version is given as a string, while the maximum below is a plain int.
     */
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a new importer instance.
        return new DocumentFileImporter[]{new Cm5FileImporter()};
    }
}
