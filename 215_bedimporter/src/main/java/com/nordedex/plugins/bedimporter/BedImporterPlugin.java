/*
 * Plugin entry point that registers one BED importer and one BED exporter with the host, and keeps
 * the plugin's user directory in a static field during initialization.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin{

    /**
     * Null until initialize runs, then shared by every class that reads it statically.
     */
    public static File userDirectory;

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
        // Help text is the same as the description.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Stored before the superclass call, so the field is set even when that call uses it.
        userDirectory = pluginUserDirectory;
        super.initialize(pluginUserDirectory, pluginDirectory);
        // Creates the directory and any missing parents.
        pluginUserDirectory.mkdirs();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer labelled "BED".
        return new DocumentFileImporter[] {
                new BedDocumentImporter("BED")
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new BedExporter()
        };
    }

}
