/*
 * Registers a plugin with the host that supplies a single EMBL document importer, along with its
 * name, description, version and the range of host API versions it accepts.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    private static final String FORMAT_NAME = "EMBL";

    public String getDescription() {
        return "Provides EMBL import";
    }

    public String getName() {
        return "EMBL importer";
    }

    public String getVersion() {
        return "2019.2.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh EmblImporter and returns it in a one-element array.
        return new DocumentFileImporter[] { new EmblImporter()
        };
    }
}
