/*
 * Registers a BED annotation importer and a BED exporter with the host plugin framework. During
 * initialization it also stores the per-user plugin directory in a static field, so that code
 * elsewhere can reach it.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

/**
 * BED annotation format importer/exporter
 */
public class BedImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Set only by initialize, so it stays null until the host has called that method.
     */
    public static File userDirectory;

    public String getName() {
        return "BED annotation format importer/exporter";
    }

    public String getDescription() {
        return "Provides support for importing/exporting BED annotation files";
    }

    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "2026.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * The maximum is a bare major number, while the minimum above is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Assigned before the superclass runs.
        userDirectory = pluginUserDirectory;
        super.initialize(pluginUserDirectory, pluginDirectory);
        //noinspection ResultOfMethodCallIgnored
        pluginUserDirectory.mkdirs();
    }

    /**
     * Each call builds a new importer instance, labelled "BED".
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new BedDocumentImporter("BED")
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new BedExporter()
        };
    }
}
