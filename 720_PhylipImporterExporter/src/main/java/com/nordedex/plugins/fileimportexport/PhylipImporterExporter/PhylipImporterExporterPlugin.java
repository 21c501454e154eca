/*
 * Registers the PHYLIP importer and exporter with the host, creating a new instance of each on
 * every request, and reports the plugin's name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    public String getDescription() {
        return "Provides Phylip import/export";
    }

    public String getVersion() {
    	return "5.6.2";
    }


    /**
     * The upper API bound is a bare major number, while the lower bound is a string that includes
     * a minor part.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
          new PhylipDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
            new PhylipDocumentExporter()
        };
    }
}
