/*
 * Declares a plugin that supplies the host with one ace (PHRAP) file importer and one exporter,
 * plus its name, description, version and supported API range.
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
        return "2025.2.1";
    }

    /**
     * The maximum API version is given as a bare major number, while the minimum is a dotted
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * Each call builds a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new AceDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new AceDocumentExporter()};
    }

}
