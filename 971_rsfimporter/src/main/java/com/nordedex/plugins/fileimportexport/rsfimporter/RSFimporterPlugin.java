/*
 * Registers a single file importer, RsfDocumentImporter, with the host plugin framework, and
 * reports the plugin's display name, description, version and supported API version range.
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
        return "2025.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance, so callers never share one importer object.
        return new DocumentFileImporter[]{new RsfDocumentImporter()};
    }

}
