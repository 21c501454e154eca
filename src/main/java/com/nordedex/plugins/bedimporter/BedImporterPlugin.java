/*
 * Registers a host plugin that offers one BED importer and one BED exporter, together with its
 * name, description, help text and API version bounds.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.plugins.bedexporter.BedExporter;

/**
 * Plugin providing BED annotation import and export
 */
public class BedImporterPlugin extends GeneiousPlugin {

    @Override
    public String getName() {
        return "BED annotation format importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides support for importing/exporting BED annotation files";
    }

    @Override
    public String getHelp() {
        // The help text is the same as the description.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "5.4.2";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is given as a dotted string, while the maximum below is a
        // whole-number major version.
        return "4.42";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getAuthors() {
        return "Example Software";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance instead of reusing a cached one.
        return new DocumentFileImporter[]{new BedImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The exporter comes from a separate package but is registered here alongside the
        // importer.
        return new DocumentFileExporter[]{new BedExporter()};
    }
}
