/*
 * Registers a single file importer with the host plugin framework and supplies fixed name,
 * description, help and version strings for it.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Provides an importer for Artemis
 *
 */
public class ArtemisImporterPlugin extends NordedexGeneiousPlugin{

    @Override
    public String getName() {
        return "Artemis importer";
    }

    @Override
    public String getDescription() {
        return "Imports files produced by Artemis";
    }

    @Override
    public String getHelp() {
        return "Imports files produced by Artemis";
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * Returned as the bare major number 4, unlike the dotted minimum string above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer instance, and the returned array always holds exactly
        // one entry.
        return new DocumentFileImporter[] {new ArtemisAggregateImporter()};
    }

}
