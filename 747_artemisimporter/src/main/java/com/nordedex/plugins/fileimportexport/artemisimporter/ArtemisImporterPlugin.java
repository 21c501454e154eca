/*
 * Registers a plugin that exposes one file importer: an aggregate that hands Artemis output to a
 * GenBank, EMBL or FASTA reader. The other methods return fixed name, description, help, version
 * and API-version values.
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
        return "4.7.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Only the aggregate is registered, so the choice between the three formats is made inside
        // it for each file.
        return new DocumentFileImporter[] { new ArtemisAggregateImporter() };
    }
}
