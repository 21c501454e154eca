/*
 * Registers the Artemis import support with the host: the getters return fixed display strings and
 * API version bounds, and getDocumentFileImporters returns a new ArtemisAggregateImporter on each
 * call as this plugin's only importer.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ArtemisImporterPlugin extends NordedexGeneiousPlugin {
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
        return "5.5.7";
    }

    public String getMinimumApiVersion() {
        return "4.57";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new ArtemisAggregateImporter()
        };
    }
}
