/*
 * Registers a plugin whose name and description are built from one shared format label, and which
 * supplies one file importer for that format.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Both getName and getDescription read this, so changing it renames both strings.
     */
    static String formatName = "DNA Strider";
    
    public String getName() {
        return formatName + " importer";
    }

    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * Each call builds a new array holding a new importer.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new DNAStriderDocumentImporter()
        };
    }

}
