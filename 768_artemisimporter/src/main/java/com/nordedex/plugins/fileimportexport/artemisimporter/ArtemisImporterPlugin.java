/*
 * Declares a plugin that offers one document file importer, along with its display name,
 * description, help text and the API version range it accepts.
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
        return "2019.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.201921";
    }

    /**
     * The upper API bound is a bare integer, unlike the string lower bound above.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array holding a fresh ArtemisAggregateImporter, so no importer
     * instance is shared between calls.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new ArtemisAggregateImporter()};
    }
}
