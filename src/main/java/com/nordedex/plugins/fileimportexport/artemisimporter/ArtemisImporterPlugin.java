package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Registers the Artemis import support with Geneious through a single importer.
 */
public class ArtemisImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * @return The name of this plugin.
     */
    @Override
    public String getName() {
        return "Artemis importer";
    }

    /**
     * @return The description of this plugin.
     */
    @Override
    public String getDescription() {
        return "Imports files produced by Artemis";
    }

    /**
     * @return Help text for this plugin.
     */
    @Override
    public String getHelp() {
        return "Imports files produced by Artemis";
    }

    /**
     * @return The version of this plugin.
     */
    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    /**
     * @return the minimum version of the API required by this plugin.
     */
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * @return the maximum api version.
     */
    public int getMaximumApiVersion() {
        // Returned as a bare int, unlike the string minimum, so it caps only the major API number
        // that the minimum also starts with.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new array on every call, so each caller gets its own single
        // ArtemisAggregateImporter instance and not a shared one.
        return new DocumentFileImporter[]{
                new ArtemisAggregateImporter()
        };
    }
}
