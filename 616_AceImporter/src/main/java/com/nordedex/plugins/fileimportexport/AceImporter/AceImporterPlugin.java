/*
 * Describes a plugin that provides one ACE (PHRAP) importer and one exporter, along with its name,
 * description, version and supported API version range.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Unlike the maximum API version, which is an int, the minimum is returned as a string.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }


    /**
     * Each call builds a new importer in a one-element array, so separate calls never share an
     * importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new AceDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new AceDocumentExporter()};
    }

}
