/*
 * Registers a plugin that offers the host one BED importer and one exporter, and stores the
 * plugin's user directory in a static field during initialization so other code can reach it; that
 * field stays null until initialize runs.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {
    // Plugin user directory, set when the plugin is initialized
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
        // Help reuses the description, so editing getDescription changes both texts.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        BedImporterPlugin.userDirectory = pluginUserDirectory;
        super.initialize(pluginUserDirectory, pluginDirectory);
        // mkdirs creates any missing parent folders and returns false when the directory already
        // exists; that result is ignored here.
        pluginUserDirectory.mkdirs();
    }
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array and a new importer instance.
        return new DocumentFileImporter[] {
                new BedDocumentImporter("BED"),
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new BedExporter()
        };
    }

}
