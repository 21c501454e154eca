/*
 * Describes a plugin for the host platform's plugin API that supplies a single file importer, and
 * reports its name, description, help text, version and the API versions it accepts.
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
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a dotted string, while the maximum below is only a major
        // version number.
        return "4.202614";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[]{new ArtemisAggregateImporter()};
    }
}
