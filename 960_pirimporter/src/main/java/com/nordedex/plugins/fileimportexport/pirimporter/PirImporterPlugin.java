/*
 * Declares a plugin offering a single PIR/NBRF importer, supplying its name, description, version
 * and supported API range.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "PIR/NBRF";

    public String getDescription() {
        return "Provides " + FORMAT_NAME + " import";
    }

    @Override
    public String getName() {
        return FORMAT_NAME + " importer";
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    /**
     * The upper API bound is a whole major number, while the lower bound below is a string with a
     * finer part after the dot.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new PirImporter instance.
        return new DocumentFileImporter[]{
                new PirImporter()
        };
    }
}
