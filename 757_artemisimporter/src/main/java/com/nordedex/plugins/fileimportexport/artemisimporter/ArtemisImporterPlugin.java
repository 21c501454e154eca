/*
 * Declares a plugin that describes itself as an importer for files produced by Artemis and
 * supplies a single ArtemisAggregateImporter as its file importer.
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
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    /**
     * The maximum API version is returned as an int, unlike the minimum above, which is a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding exactly one new importer instance.
        return new DocumentFileImporter[]{new ArtemisAggregateImporter()};
    }
}
