package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Registers the .dna importer with Geneious; all reading is done by DnaFileImporter.
 */
public class SnapGeneImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "SnapGene DNA File Importer";
    }

    public String getDescription() {
        return "Import .dna files created by SnapGene.";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer array, so the host can modify the returned array
        // without affecting later calls.
        return new DocumentFileImporter[]{new DnaFileImporter()};
    }

    /**
     * @return the version of the plugin
     */
    @Override
    public String getVersion() {
        return "11.1.5";
    }

    /**
     * The earliest api version which this plugin will run on.
     * @return the minimum version
     */
    @Override
    public String getMinimumApiVersion() {
        // Pairs with getMaximumApiVersion: the major part of this minimum (4) matches the maximum,
        // so the plugin targets the single API major version 4.
        return "4.1115";
    }


    /**
     * The API Version of the latest API that this plugin was compiled against.
     *
     * @return the maximum api version which this was built against.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
