/*
 * Registers a plugin that supplies the host with a name, description, version, supported API
 * range, one Nexus file importer and one Nexus file exporter.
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
        return "2021.0.1";
    }

    
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    /**
     * Builds a new array holding a new importer on every call, so callers never share an importer
     * instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
            new NexusDocumentImporter()
        };
    }


    /**
     * Created once per plugin instance. The getter returns this same array each time, so every
     * caller shares one exporter object.
     */
    private DocumentFileExporter[] exporters = new DocumentFileExporter[] {
        new NexusFileExporter()
    };

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }
}
