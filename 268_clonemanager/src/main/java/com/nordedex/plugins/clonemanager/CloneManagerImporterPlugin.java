/*
 * Registers a plugin whose only contribution is a single importer for .cm5 files; every other
 * method returns fixed descriptive text or API version bounds for the host application.
 */
package com.nordedex.plugins.clonemanager;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class CloneManagerImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Clone Manager Importer";
    }

    @Override
    public String getDescription() {
        return "Import files produced by Clone Manager (currently on .cm5 files)";
    }

    @Override
    public String getHelp() {
        return "Help not currently available";
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    /**
     * The minimum API version is a string, while the maximum is a plain int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a fresh one-element array with a new importer instance.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new Cm5FileImporter()};
    }
}
