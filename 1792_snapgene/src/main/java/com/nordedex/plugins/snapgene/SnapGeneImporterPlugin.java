/*
 * Registers the SnapGene .dna importer with the host application. It supplies the plugin's name,
 * description, version and supported API version range, and offers DnaFileImporter as its single
 * file importer.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class SnapGeneImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "SnapGene DNA File Importer";
    }

    public String getDescription() {
        return "Import .dna files created by SnapGene.";
    }

    /**
     * Each call returns a fresh importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new DnaFileImporter()
        };
    }

    public String getVersion() {
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
