/*
 * Registers BED annotation support with the Geneious host by returning one importer and one
 * exporter, and records the plugin directory in a static field when the host initializes the
 * plugin.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Set only by initialize, so it stays null until the host has called it.
     */
    public static File pluginDirectory;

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
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "9.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginDirectory, File file) {
        BedImporterPlugin.pluginDirectory = pluginDirectory;
        // Any failure from mkdirs is ignored; File.mkdirs also returns false when the directory
        // already exists.
        super.initialize(pluginDirectory, file);
        //noinspection ResultOfMethodCallIgnored
        pluginDirectory.mkdirs();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer, labelled with the format name "BED".
        return new DocumentFileImporter[]{new BedDocumentImporter("BED")};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new BedExporter()};
    }
}
