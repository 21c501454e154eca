/*
 * Registers a plugin that supplies one importer for the PIR/NBRF format, and reports its name,
 * description, version and the range of plugin API versions it accepts.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {
    private static final String FORMAT_NAME = "PIR/NBRF";

    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    public String getName() {
        // Builds the name from the format constant, giving "PIR/NBRF importer".
        return FORMAT_NAME +" importer";
    }

    public String getVersion() {
        return "2027.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call creates a new importer in a one-element array.
        return new DocumentFileImporter[]{new PirImporter()};
    }
}
