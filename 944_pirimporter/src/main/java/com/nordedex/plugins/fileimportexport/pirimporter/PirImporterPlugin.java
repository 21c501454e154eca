/*
 * Registers a PIR/NBRF importer with the host plugin framework, supplying its name, description,
 * version, supported API range and one PirImporter instance.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin for importing PIR/NBRF files.
 */
public class PirImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getName and getDescription, so both strings stay consistent when it changes.
     */
    private static final String FORMAT_NAME = "PIR/NBRF";

    public String getDescription() {
        return "Provides " + FORMAT_NAME + " import";
    }

    public String getName() {
        return FORMAT_NAME + " importer";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public DocumentFileImporter[] getDocumentFileImporters(){
        // Builds a new array and importer on every call.
        return new DocumentFileImporter[] {new PirImporter()};
    }

}
