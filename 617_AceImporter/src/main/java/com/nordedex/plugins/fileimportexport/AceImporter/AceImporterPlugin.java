/*
 * Registers ace (PHRAP) file support with the host plugin framework by returning one importer and
 * one exporter, along with the name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class AceImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Ace importer";
    }

    public String getDescription() {
        return "Provides ace (PHRAP) import";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a bare major number, while the minimum below is a finer-grained
        // string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    /**
     * Each call returns a fresh one-element array holding a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new AceDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new AceDocumentExporter()};
    }
}
