package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Registers the single DNAStar file importer with the host application.
 */
public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * The name of DNA Star.
     */
    private static final String DNA_STAR_NAME = "DNAStar";

    @Override
    public String getDescription() {
        return "Provides DNAStar import";
    }

    /**
     * The name of this plugin
     * @return the name of this plugin
     */
    public String getName() {
        return "DNAStar importer";
    }

    /**
     * The version of this plugin.
     * @return the version of this plugin
     */
    public String getVersion()
    {
        return "2025.2.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number while the minimum is a string with a finer-grained
        // part; both bound the plugin API range this plugin accepts.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * A fresh importer instance is built on every call, so callers get no shared importer state.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new DNAStarImporter()
        };
    }
}
