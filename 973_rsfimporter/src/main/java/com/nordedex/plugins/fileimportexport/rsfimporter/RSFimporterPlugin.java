/*
 * Describes the plugin's name, description, version and supported API range to the host, and
 * supplies one RSF document importer.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Registers the single RSF file importer with the host through the NordedexGeneiousPlugin
 * overrides below.
 */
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API level is returned as a string, while the maximum above is returned as an
        // int.
        return "4.202611";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new RsfDocumentImporter inside a one-element array, so separate calls
        // never share an importer instance.
        return new DocumentFileImporter[]{new RsfDocumentImporter()};
    }
}
