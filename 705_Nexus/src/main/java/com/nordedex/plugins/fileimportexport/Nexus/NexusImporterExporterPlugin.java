/*
 * Declares a plugin for the host application that supplies one Nexus document importer and one
 * Nexus file exporter, plus its name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Nexus importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public int getMaximumApiVersion() {
      return 4;
    }

    @Override
    public String getMinimumApiVersion() {
      return "4.202614";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new array and importer are built on every call.
        return new DocumentFileImporter[]{new NexusDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The same field array is returned on each call, so callers share it and any change to its
        // elements persists.
        return fileExporters;
    }

    private DocumentFileExporter[] fileExporters = {
            new NexusFileExporter()
    };

}
