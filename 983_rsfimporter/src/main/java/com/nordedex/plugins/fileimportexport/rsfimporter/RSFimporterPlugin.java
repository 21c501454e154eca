/*
 * Describes an RSF import plugin to its host plugin framework through overridden getters, giving
 * its name, description, version and supported API range, and contributing exactly one document
 * importer.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class RSFimporterPlugin extends NordedexGeneiousPlugin {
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
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Along with the integer maximum above, this string minimum bounds the API versions the plugin
     * declares support for.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new one-element array on every call.
        return new DocumentFileImporter[] {
                new RsfDocumentImporter()
        };
    }
    
}
