/*
 * Registers one importer, DNAStriderDocumentImporter, with the host plugin framework, and supplies
 * the plugin's name, description, version and accepted API version range.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared by getName and getDescription, which yield "DNA Strider importer" and "Provides DNA
     * Strider import".
     */
    static  String  formatName=   "DNA Strider";
    
    @Override
    public String getName() {
        return formatName + " importer";
    }

    @Override
    public String getDescription() {
        return "Provides "+formatName+" import";
    }

    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance rather than reusing one.
        return new DocumentFileImporter[]{
                new DNAStriderDocumentImporter()
        };
    }
}
