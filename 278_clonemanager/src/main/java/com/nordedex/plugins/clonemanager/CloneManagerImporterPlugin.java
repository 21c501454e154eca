/*
 * Declares a plugin that gives the host its name, description, help text, version bounds and one
 * importer for .cm5 files.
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
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer inside a new array, so callers never share one instance;
        // supporting another format means adding its importer to this array.
        return new DocumentFileImporter[] {
                new Cm5FileImporter()
        };
    }
}
