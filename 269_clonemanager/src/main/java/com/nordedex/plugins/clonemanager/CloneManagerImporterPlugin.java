/*
 * Registers a plugin that gives the host framework its name, description, help text, version
 * strings and one file importer, all through overrides of NordedexGeneiousPlugin.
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
        return "2019.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    /**
     * The maximum is a whole number, while the minimum string above starts with the same 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new Cm5FileImporter()};
    }
}
