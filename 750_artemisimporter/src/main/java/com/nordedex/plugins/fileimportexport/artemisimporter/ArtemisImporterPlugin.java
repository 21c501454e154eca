/*
 * Describes one plugin to its host, giving its name, help text, version and supported API range,
 * and offers a single importer, ArtemisAggregateImporter.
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
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is an int while the minimum is a String, as the overridden signatures
        // require.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters()
    {
        // Each call builds a fresh array and importer instance.
        return new DocumentFileImporter[] {new ArtemisAggregateImporter()};
    }
}
