/*
 * Registers the plugin's one file importer for Artemis output with the host and reports its name,
 * help text and version bounds.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Geneious plugin that imports files produced by Artemis.
 */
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
        return "2027.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    /**
     * Upper bound is given as the major number 4 only, while the minimum carries a finer-grained
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new one-element array, so callers get a fresh ArtemisAggregateImporter
     * instance every time.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new ArtemisAggregateImporter(),
        };
    }
}
