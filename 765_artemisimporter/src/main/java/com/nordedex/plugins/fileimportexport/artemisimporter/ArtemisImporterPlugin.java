/*
 * Registers a plugin with fixed name, description, help text and API version bounds, and offers
 * one file importer, an ArtemisAggregateImporter.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ArtemisImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Artemis importer";
    }

    public String getDescription() {
        return "Imports files produced by Artemis";
    }

    public String getHelp() {
        return "Imports files produced by Artemis";
    }

    public String getVersion() {
        return "5.5.4";
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    /**
     * Returns a bare major version as an int, unlike the dotted string minimum above.
     */
    public int getMaximumApiVersion() {
        return 4;
    
    }
   

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh array and a fresh importer instance.
        return new DocumentFileImporter[] {
                new ArtemisAggregateImporter()
        };
    }
}
