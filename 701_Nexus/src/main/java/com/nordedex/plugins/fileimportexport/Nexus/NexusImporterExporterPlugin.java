/*
 * Registers a plugin whose importer and exporter lists each hold one Nexus handler, along with its
 * name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Provides importing and exporting facilities for Nexus files.
 *
 * @noinspection UnusedDeclaration
 */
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
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is built on every call, so no two callers ever share one.
        return new DocumentFileImporter[] {
                new NexusDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // Returns the same array every time, filled once when the plugin is constructed, so a
        // change a caller makes to it is seen by later calls.
        return documentFileExporters;
    }

    private DocumentFileExporter[] documentFileExporters = {
        new NexusFileExporter()
    };
}
