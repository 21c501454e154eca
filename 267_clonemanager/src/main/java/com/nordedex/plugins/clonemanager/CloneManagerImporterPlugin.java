/*
 * Describes a host-application plugin by returning fixed name, description, help and version
 * strings, and supplies one Cm5FileImporter for .cm5 files.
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
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * Gives only a major number, while the minimum above is a finer-grained string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array holding a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new Cm5FileImporter()};
    }
}
