/*
 * Declares a plugin with fixed name, description, help text, version and API-version bounds, and
 * hands the host one importer of type Cm5FileImporter.
 */
package com.nordedex.plugins.clonemanager;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

@SuppressWarnings("UnusedDeclaration")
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
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a single integer, while the minimum is a dotted string whose leading part
        // is also 4.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new array and importer on each call, so callers share no instance.
        return new DocumentFileImporter[] {new Cm5FileImporter()};
    }
}
