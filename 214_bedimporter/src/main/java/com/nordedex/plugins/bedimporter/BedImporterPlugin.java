/*
 * Registers a plugin that supplies one BED file importer and one BED exporter, stores the per-user
 * plugin directory in a static field during initialization, and reports its name, version and
 * supported API range.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Stays null until initialize runs; public and static, so it is reachable without a plugin
     * instance.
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
        return "2025.2.2";
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }


    public int getMaximumApiVersion() {
        return 4;
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        BedImporterPlugin.userDirectory = pluginUserDirectory;
        super.initialize(pluginUserDirectory, pluginDirectory);
        // mkdirs creates any missing parent directories too, and returns false rather than
        // throwing if the directory exists or cannot be made.
        pluginUserDirectory.mkdirs();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer, passing "BED" to its constructor.
        return new DocumentFileImporter[] {
                new BedDocumentImporter("BED")
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new BedExporter() };
    }
}
