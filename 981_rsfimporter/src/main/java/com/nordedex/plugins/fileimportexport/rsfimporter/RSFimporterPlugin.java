/*
 * Describes an RSF-import plugin to the host framework, giving its name, description, version and
 * API-version bounds, and supplying one document importer.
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
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new RsfDocumentImporter(),
        };
    }
}
