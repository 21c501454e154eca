/*
 * Declares an RSF importer plugin that reports its name, description, version and accepted host
 * API range, and gives the host an RSF document importer.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class RSFimporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "RSF importer";
    }

    public String getDescription() {
        return "Provides RSF import";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a fresh importer, so no instance is
        // shared between callers of this method.
        return new DocumentFileImporter[] {
            new RsfDocumentImporter()
        };
    }
}
