/*
 * Registers an RSF importer plugin with the host, reporting its name, description, version and
 * supported API range, and supplies the single file importer that does the actual RSF import.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * RSF Importer Plugin
 *
 */
public class RSFimporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "RSF importer";
    }

    public String getDescription() {
        return "Provides RSF import";
    }

    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new RsfDocumentImporter, with its own delegate, is built on every call rather than
        // cached.
        return new DocumentFileImporter[] { new RsfDocumentImporter() };
    }
}
