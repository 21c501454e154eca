/*
 * Registers a plugin that contributes a single DNA Strider document importer and reports its name,
 * description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * getName and getDescription both read this value, so changing it renames both.
     */
    static String appName = "DNA Strider";

    @Override
    public String getName() {
        return appName + " importer";
    }

    @Override
    public String getDescription() {
        return "Provides " + appName + " import";
    }

    @Override
    public String getVersion() {
        return "5.5.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer and array are built on every call, so no instance is shared between
        // callers.
        return new DocumentFileImporter[]{new DNAStriderDocumentImporter()};
    }
}
