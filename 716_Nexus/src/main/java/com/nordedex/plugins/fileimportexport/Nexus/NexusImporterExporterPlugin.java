/*
 * Offers one Nexus file importer and one Nexus file exporter to the host application, along with
 * the plugin's name, description, version and supported API range. The importer array is built
 * anew on every call, while the exporter array is built once per plugin instance.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Nexus importer/exporter";
    }

    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    public String getVersion() {
        return "9.0.4";
    }

    /**
     * The upper API bound is given as a whole major number, while the lower bound below is a
     * finer-grained string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.904";
    }

    /**
     * Each call creates a fresh array holding a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new NexusDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters(){
        return documentFileExporters;
    }

    /**
     * getDocumentFileExporters returns this array itself, so any change a caller makes to it shows
     * up in later calls.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[]{
            new NexusFileExporter()
    };
}
