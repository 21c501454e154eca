/*
 * Registers a Geneious plugin that contributes a single file importer, an
 * ArtemisAggregateImporter, together with the fixed descriptive text, version and API bounds the
 * host reads from it.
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
        return "9.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    /**
     * The maximum API version is returned as a whole number, while the minimum is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new ArtemisAggregateImporter()};
    }
}
