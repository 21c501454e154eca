/*
 * Defines a plugin that supplies one RSF importer and reports its name, description, version and
 * API bounds through simple getters.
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
        return "2026.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a fresh one-element array on each call, so every caller receives a separate
        // RsfDocumentImporter instance.
        return new DocumentFileImporter[] {
                new RsfDocumentImporter()
        };
    }

}
