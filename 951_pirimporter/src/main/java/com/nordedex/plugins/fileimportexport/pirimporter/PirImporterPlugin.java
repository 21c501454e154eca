/*
 * Registers a PIR/NBRF sequence importer with the host plugin framework, giving its name,
 * description and supported API version range.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * @see PirImporter
 */
public class PirImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "PIR/NBRF";

    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    public String getName() {
        return "PIR/NBRF importer";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower API bound is a finer-grained string, while the upper bound is a bare major number.
     */
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * Each call builds a fresh importer array.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new PirImporter()};
    }

}
