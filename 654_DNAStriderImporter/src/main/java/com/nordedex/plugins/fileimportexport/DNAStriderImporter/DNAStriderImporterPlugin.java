/*
 * Registers a plugin whose only importer handles DNA Strider files, and builds the plugin's name
 * and description from one shared format label.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Changing this label changes both the name and the description text.
     */
    static String formatName = "DNA Strider";

    @Override
    public String getName() {
        return formatName + " importer";
    }

    @Override
    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer and returns it in a one-element array.
        return new DocumentFileImporter[]{new DNAStriderDocumentImporter()};
    }
}
