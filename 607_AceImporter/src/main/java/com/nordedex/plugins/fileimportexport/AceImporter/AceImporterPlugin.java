/*
 * Describes a plugin to the host application, giving its name, description, version and supported
 * API range, and supplies one ace importer and one ace exporter.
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
        return "2026.1.4";
    }

    /**
     * The maximum API version is a whole major number while the minimum is a string carrying a
     * finer version.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * Each call builds a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new AceDocumentImporter()};
    }

    /**
     * Each call builds a new exporter instance.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new AceDocumentExporter()};
    }
}
