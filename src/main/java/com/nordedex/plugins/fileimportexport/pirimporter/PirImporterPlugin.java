/*
 * Registers one PIR/NBRF file importer with the host, with its display name, description, version
 * and supported API range.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin defines how the importer will be presented to the end user.
 */
public class PirImporterPlugin extends NordedexGeneiousPlugin{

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
        return "2021.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a bare major number, while the minimum below is a more detailed
        // string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer in a new array.
        return new DocumentFileImporter[]{
                new PirImporter()
        };
    }
}
