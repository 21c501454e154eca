/*
 * Registers a plugin that supplies one file importer for the PIR/NBRF sequence format, with its
 * display name, description and the range of plugin API versions it declares.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "PIR/NBRF";

    @Override
    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    @Override
    public String getName() {
        return "PIR/NBRF importer";
    }

    @Override
    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance and returns it as the only element of the
        // array.
        return new DocumentFileImporter[] { new PirImporter() };
    }
}
