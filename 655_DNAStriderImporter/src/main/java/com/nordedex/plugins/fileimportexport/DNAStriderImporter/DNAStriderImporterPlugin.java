/*
 * Registers a plugin that supplies one document file importer and reports its name, description,
 * version and supported API range to the host.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getName and getDescription, so changing it renames both; it is package-visible and
     * not final.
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
        return "2025.0.3";
    }


    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[] {
                new DNAStriderDocumentImporter()
        };
    }


}
