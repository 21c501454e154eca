/*
 * Supplies the host with this plugin's name, description, help and version strings, its minimum
 * and maximum API versions, and a single importer, Cm5FileImporter, for Clone Manager files.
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
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new one-element array on each call, so each caller gets its own importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new Cm5FileImporter()
        };
    }
}
