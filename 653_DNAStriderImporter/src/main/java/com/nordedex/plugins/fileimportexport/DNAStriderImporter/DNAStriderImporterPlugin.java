/*
 * Registers one DNA Strider document importer with the plugin host, along with its name,
 * description, version and API version bounds.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared by getName and getDescription, giving "DNA Strider importer" and "Provides DNA
     * Strider import".
     */
    static String formatName = "DNA Strider";
    public String getName() {
        return formatName + " importer";
    }

    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new importer instance on each call.
        return new DocumentFileImporter[] { new DNAStriderDocumentImporter() };
    }
}
