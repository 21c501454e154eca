/*
 * Registers one BED importer and one BED exporter with the host application, and supplies the
 * plugin's name, description, help and version limits. On initialization it stores the user
 * directory in a static field and creates that directory.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Stays null until initialize runs, and is then shared by any code that reads it statically.
     */
    public static File pluginUserDirectory;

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
        // Joins the three integers with dots to form the version string.
        return String.format("%d.%d.%d", 2026, 1, 4);
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is given as a full version string, while the maximum below is
        // only a major number.
        return "4.202614";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        BedImporterPlugin.pluginUserDirectory = pluginUserDirectory;
        super.initialize(pluginUserDirectory, pluginDirectory);
        //noinspection ResultOfMethodCallIgnored
        pluginUserDirectory.mkdirs();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is built on each call.
        return new DocumentFileImporter[]{new BedDocumentImporter("BED")};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new BedExporter()};
    }
}
