/*
 * Registers the EMBL importer with the host plugin framework, declaring its name, description,
 * version and the supported API range.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    public String getDescription() {
        return "Provides EMBL import";
    }

    public String getName() {
        return "EMBL importer";
    }

    public String getVersion() {
        return "5.4.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.44";
    }

    /**
     * Each call builds a new EmblImporter instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
            new EmblImporter()
        };
    }
}
