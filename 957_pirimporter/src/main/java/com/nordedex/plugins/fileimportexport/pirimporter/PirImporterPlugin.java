/*
 * Registers a plugin that offers a single PIR/NBRF file importer, and reports its name,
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
        return "PIR/NBRF importer";
    }

    public String getVersion() {
        return "9.1.8";
    }

    /**
     * The upper API bound is a whole major version, while the lower bound is a finer dotted
     * version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    /**
     * Each call builds a new array holding a new PirImporter.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new PirImporter()
        };
    }
}
