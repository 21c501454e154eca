/*
 * Registers the ace importer with the host application, giving its name, description, version and
 * supported API range, and supplies one AceDocumentImporter.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class AceImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Ace importer";
    }

    @Override
    public String getDescription() {
        return "Provides ace (PHRAP) import";
    }

    @Override
    public String getVersion() {
        return "3.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer is created on each call, and each importer keeps its parsing state in
        // fields.
        return new DocumentFileImporter[]{new AceDocumentImporter()};
    }
}
