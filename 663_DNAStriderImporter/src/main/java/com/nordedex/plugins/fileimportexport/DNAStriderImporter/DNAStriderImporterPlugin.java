/*
 * Registers one DNA Strider document importer with the host and supplies the name, description and
 * API version range the host reads for this plugin.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin definition for DNAStrider Importer
 *
 */
public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getName and getDescription, so changing it renames both; for example getName
     * yields "DNA Strider importer".
     */
    static String formatName = "DNA Strider";
    
    public String getName() {
        return formatName+" importer";
    }

    public String getDescription() {
        return "Provides "+formatName+" import";
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * Each call builds a new one-element array holding a fresh importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new DNAStriderDocumentImporter() };
    }
}
