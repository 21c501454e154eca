/*
 * Describes the plugin by name, description, version and supported API range, and supplies one
 * RsfDocumentImporter as its file importer.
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
        return "5.6.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is a bare int, while the minimum below is a dotted string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer in a one-element array.
        return new DocumentFileImporter[]{
               new RsfDocumentImporter()
        };
    }
}
