/*
 * Registers a plugin that reports its name, description, version and supported API range to the
 * host and supplies one RSF document importer.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class RSFimporterPlugin extends NordedexGeneiousPlugin{
    @Override
    public String getName() {
        return "RSF importer";
    }

    @Override
    public String getDescription() {
        return "Provides RSF import";
    }

    @Override
    public String getVersion() {
        return "9.1.8";
    }

    /**
     * @return the maximum API version the plugin supports.
     */
    @Override
    public int getMaximumApiVersion() {
        // The maximum is an integer major version, while the minimum below is a dotted string.
        return 4;
    }

    /**
     * @return the minimum API supported by the plugin.
     */
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding one new RsfDocumentImporter.
        return new DocumentFileImporter[]{new RsfDocumentImporter()};
    }
}
