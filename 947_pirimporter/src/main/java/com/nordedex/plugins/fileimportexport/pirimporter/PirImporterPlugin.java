/*
 * Registers one PIR/NBRF file importer with the host plugin framework, along with its name,
 * description, version and supported API range; getDocumentFileImporters hands back the importer.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

public class PirImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getDescription() {
        return "Provides " + FORMAT_NAME + " import";
    }

    @Override
    public String getName() {
        return FORMAT_NAME + " importer";
    }

    @Override
    public String getVersion() {
        return "11.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public com.nordedex.geneious.publicapi.plugin.DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new PirImporter.
        return new com.nordedex.geneious.publicapi.plugin.DocumentFileImporter[] {new PirImporter()};
    }

    /**
     * Shared by getName and getDescription, giving "PIR/NBRF importer" and "Provides PIR/NBRF
     * import".
     */
    private static final String FORMAT_NAME = "PIR/NBRF";
}
