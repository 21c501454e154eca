/*
 * Declares a plugin that supplies its name, description, version and supported API range, and
 * contributes one RSF document importer.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * API plugin (not an exporter)
 */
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
        return "2026.0.1";
    }

    /**
     * The upper API bound is returned as an integer, whereas the lower bound below is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * Builds a fresh array and importer on every call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new RsfDocumentImporter()};
    }


}
