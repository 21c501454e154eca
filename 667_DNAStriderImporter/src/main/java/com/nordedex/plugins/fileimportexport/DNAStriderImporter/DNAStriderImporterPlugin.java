/*
 * Registers a plugin that offers one DNA Strider document importer to the host application, and
 * builds its name and description from a single shared product label.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin{
    /**
     * Both getName and getDescription read this label, so changing it renames both; as it stands,
     * getName returns "DNA Strider importer".
     */
    static String productName = "DNA Strider";

    public DNAStriderImporterPlugin(){
    }

    public String getName() {
        return productName+" importer";
    }

    public String getDescription() {
        return "Provides "+productName+" import";
    }

    public String getVersion() {
        return "2027.0.1";
    }
    
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer instance.
        return new DocumentFileImporter[] { new DNAStriderDocumentImporter() };
    }

}
