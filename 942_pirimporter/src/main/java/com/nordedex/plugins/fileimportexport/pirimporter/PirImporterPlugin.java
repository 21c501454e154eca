/*
 * Registers the PIR/NBRF importer with the host application. It supplies display strings, a
 * version and the API version bounds, and it hands out a new PirImporter in a one-element array
 * each time importers are requested.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plug-in for the PIR importer
 */

public class PirImporterPlugin extends NordedexGeneiousPlugin {


    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    public String getName() {
        return "PIR/NBRF importer";
    }

    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new PirImporter()
        };
    }
}
