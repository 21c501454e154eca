/*
 * Registers with the host a plugin that supplies display text, the API version range it accepts,
 * and one importer that does the Artemis file import.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ArtemisImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Artemis importer";
    }

    @Override
    public String getDescription() {
        return "Imports files produced by Artemis";
    }

    @Override
    public String getHelp() {
        return "Imports files produced by Artemis";
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare major number, while the minimum is a string with a finer part.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer, and the array always holds exactly one entry.
        return new DocumentFileImporter[] {
                new ArtemisAggregateImporter()
        };
    }
}
