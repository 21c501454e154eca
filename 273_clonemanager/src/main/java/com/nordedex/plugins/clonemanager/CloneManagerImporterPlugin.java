/*
 * Plugin declaration that gives the host its display name, description, help text, version and
 * supported API range, and hands it one importer, Cm5FileImporter, for reading files.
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
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * The upper API bound is a plain integer, while the lower bound above is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new array and importer instance are built on each call.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new Cm5FileImporter()};
    }
}
