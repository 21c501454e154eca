/*
 * Describes a plugin that supplies one Nexus importer and one Nexus exporter, with its name,
 * description, version and the range of API versions it accepts.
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
        return "2025.0.3";
    }

    public @Override int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is given as a string, while the maximum is an int.
     */
    public @Override String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * Builds a new importer array on each call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new NexusDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }
    /**
     * Created once per plugin instance, so every call to getDocumentFileExporters returns this
     * same array.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[] {
            new NexusFileExporter()
    };
}
