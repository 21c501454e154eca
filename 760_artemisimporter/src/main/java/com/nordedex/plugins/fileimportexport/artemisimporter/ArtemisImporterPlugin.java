/*
 * Describes a plugin to its host through fixed name, help and version strings, and hands the host
 * exactly one file importer, an ArtemisAggregateImporter, which does the actual reading.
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
        return "2026.1.5";
    }

    /**
     * This and getMaximumApiVersion declare the range of host API versions the plugin claims to
     * support.
     */
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is built on every call.
        return new DocumentFileImporter[] {new ArtemisAggregateImporter()};
    }
}
