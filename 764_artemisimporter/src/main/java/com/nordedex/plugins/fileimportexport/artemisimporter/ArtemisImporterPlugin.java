/*
 * Registers one document file importer with the host plugin framework and supplies the plugin's
 * display name, description, help text, version and supported API range; the host reads these
 * through the overridden getters.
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
        return "11.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * The upper bound is the whole major API number 4, while the minimum is given as a
     * finer-grained version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A fresh array holding one new aggregate importer is built on every call, so callers never
     * share an importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new ArtemisAggregateImporter()};
    }
}
