/*
 * Plugs BED annotation support into the host plugin framework: it reports a fixed name, version
 * and API range, hands out one importer and one exporter, and on initialization stores the user
 * directory in a static field and creates it.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by all instances; it stays null until initialize runs, then holds the last directory
     * passed in.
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
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        userDirectory = pluginUserDirectory;
        // After the superclass call, mkdirs creates the directory and any missing parents; its
        // result is ignored, so a failure goes unreported here.
        super.initialize(pluginUserDirectory, pluginDirectory);

        //noinspection ResultOfMethodCallIgnored
        pluginUserDirectory.mkdirs();
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a new importer.
        return new DocumentFileImporter[]{new BedDocumentImporter("BED")};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new BedExporter()};
    }
}
