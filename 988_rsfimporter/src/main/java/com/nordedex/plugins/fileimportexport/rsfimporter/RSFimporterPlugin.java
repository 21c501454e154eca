/*
 * Registers an RSF importer plugin with the host, reporting its name, description, version and
 * supported API range, and supplying the one file importer it provides.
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
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer, so no instance is shared between
        // calls.
        return new DocumentFileImporter[] {new RsfDocumentImporter()};
    }
}
