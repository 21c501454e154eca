/*
 * Registers a plugin that gives the host one importer for SnapGene .dna files, plus its name,
 * description, own version and the API range it accepts.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class SnapGeneImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "SnapGene DNA File Importer";
    }

    @Override
    public String getDescription() {
        return "Import .dna files created by SnapGene.";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer array, so callers get their own instance rather than a
        // shared one.
        return new DocumentFileImporter[] {
                new DnaFileImporter()
        };
    }

    @Override
    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }


    @Override
    public int getMaximumApiVersion() {
        // An int major number, while the minimum is a dotted string; keep this 4 matching the
        // minimum's leading 4.
        return 4;
    }

}
