/*
 * Registers a plugin that supplies one BED importer and one BED exporter, with fixed name,
 * description, version and API range. When the host calls initialize, it stores the per-user
 * plugin directory in a static field and creates that directory on disk.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Static, so it is shared by every instance; it stays null until initialize has run.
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
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        userDirectory = pluginUserDirectory;
        super.initialize(pluginUserDirectory, pluginDirectory);
        //noinspection ResultOfMethodCallIgnored
        pluginUserDirectory.mkdirs();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds fresh importer and exporter instances rather than reusing earlier ones.
        return new DocumentFileImporter[] {new BedDocumentImporter("BED")};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new BedExporter()};
    }
}
