/*
 * Registers a plugin that reports its name, description, version and supported API range, and
 * supplies a single importer for RSF files.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class RSFimporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "RSF importer";
    }

    @Override
    public String getDescription() {
        return "Provides RSF import";
    }

    @Override
    public String getVersion() {
        return "8.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is given as a dotted string, unlike the integer maximum above.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    /**
     * Each call builds a new importer, in an array that holds exactly one entry.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new RsfDocumentImporter()};
    }
}
