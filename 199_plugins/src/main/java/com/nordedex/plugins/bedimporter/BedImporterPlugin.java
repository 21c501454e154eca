/*
 * Plugin entry point that names and versions the BED support and supplies one BedDocumentImporter,
 * labelled BED, and one BedExporter.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Set at the start of initialize and readable by any code through this static field.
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
        return "11.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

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

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new BedDocumentImporter("BED")
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new BedExporter()
        };
    }
}
