/*
 * Registers a plugin that supplies one RSF document importer and reports its name, description,
 * version and supported API version range.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class RSFimporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "RSF importer";
    }

    public String getDescription() {
        return "Provides RSF import";
    }

    public String getVersion() {
        return "9.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a String, while the maximum above is an int.
     */
    public String getMinimumApiVersion() {
        return "4.904";
    }

    /**
     * Each call builds a new importer, so callers never share an instance through this method.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new RsfDocumentImporter()
        };
    }

}
