/*
 * Declares a plugin for the host application that supplies one document importer, for .cm5 files,
 * together with the name, description, version and supported API range the host reads.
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
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * The upper bound is the bare major number 4, unlike the dotted minimum version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

        @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer instance.
        return new DocumentFileImporter[]{
                new Cm5FileImporter()
        };
    }
}
