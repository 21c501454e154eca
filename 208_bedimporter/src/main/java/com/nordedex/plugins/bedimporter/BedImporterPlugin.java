/*
 * Registers a Geneious plugin that supplies one BED importer and one BED exporter, and keeps the
 * plugin's user directory in a static field once the host initializes it.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * The directory provided by Geneious where this plugin can write files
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
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * The supported API range is given as a minimum version string and a maximum major version
     * number, 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The static field is assigned before the parent initialization runs, so other code can
        // reach the directory without a plugin instance.
        userDirectory = pluginUserDirectory;
        super.initialize(pluginUserDirectory, pluginDirectory);
        //noinspection ResultOfMethodCallIgnored
        pluginUserDirectory.mkdirs();
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer, created with the argument "BED".
        return new DocumentFileImporter[]{new BedDocumentImporter("BED")};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // The exporter comes from the separate bedexporter package.
        return new DocumentFileExporter[]{new BedExporter()};
    }
}
