/*
 * Registers the SAM importer with the host application. It supplies a name, a description that is
 * reused as help text, the plugin version and the supported API range (minimum "4.0", maximum 4).
 * Each request for importers returns a new SamImporter.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin definition.  All this plugin does is provide a SAM file importer.
 *
 */
public class SamImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "SAM importer";
    }

    public String getDescription() {
        return "Provides support for importing SAM sequence alignment/map files";
    }

    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "5.1.7";
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new SamImporter()
        };
    }
}
