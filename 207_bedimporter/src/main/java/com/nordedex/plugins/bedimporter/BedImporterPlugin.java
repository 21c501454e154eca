/*
 * Registers BED annotation support with the host: one importer and one exporter, each created
 * fresh whenever the host asks. Initialization records the plugin's user directory in a static
 * field and makes sure that directory exists on disk.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Static and shared by every instance; stays null until initialize runs.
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
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        // Only a major version is given here, while the minimum above is a finer-grained string.
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // mkdirs below returns false when the directory already exists, so its result is ignored.
        userDirectory = pluginUserDirectory;
        super.initialize(pluginUserDirectory, pluginDirectory);
        //noinspection ResultOfMethodCallIgnored
        pluginUserDirectory.mkdirs();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new importer, labelled "BED", on every call rather than caching one.
        return new DocumentFileImporter[]{
                new BedDocumentImporter("BED")
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new BedExporter()
        };
    }
}
