/*
 * Plugin that offers one DNA Strider document importer and reports its name, description, version
 * and supported API range.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin providing the importer for DNA Strider files.
 */
public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Both getName and getDescription use this name, so changing it renames both, for example
     * giving "DNA Strider importer".
     */
    static String toolName = "DNA Strider";

    public String getName() {
        return toolName + " importer";
    }

    public String getDescription() {
        return "Provides " + toolName + " import";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[]{new DNAStriderDocumentImporter()};
    }

}
