/*
 * Registers a Geneious plugin that reports its name, description and version, declares the API
 * version range it accepts, and supplies an RSF document importer to the host.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.importers.RSFDocumentImporter;

public class RSFimporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "RSF importer";
    }

    public String getDescription() {
        return "Provides RSF import";
    }

    public String getVersion() {
        return "3.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a fresh importer instance.
        return new DocumentFileImporter[]{new RSFDocumentImporter()};
    }
}
