/*
 * Registers a DNA Strider importer with the plugin host, using one shared format label for its
 * name and description, declaring the API range it supports, and supplying a single importer
 * instance.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared by getName and getDescription, so editing it changes both, e.g. "DNA Strider
     * importer".
     */
    static String formatName = "DNA Strider";

    @Override
    public String getName() {
        return formatName + " importer";
    }

    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new array and importer on each call.
        return new DocumentFileImporter[]{new DNAStriderDocumentImporter()};
    }
}
