/*
 * Registers the DNAStar importer with the host plugin framework, supplying its display name,
 * description and supported API bounds. It exposes a single DNAStarImporter instance as its only
 * file importer.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {
    public String getDescription() {
        return "Provides DNAStar import";
    }

    public String getName() {
        return "DNAStar importer";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new DNAStarImporter() };
    }
}
