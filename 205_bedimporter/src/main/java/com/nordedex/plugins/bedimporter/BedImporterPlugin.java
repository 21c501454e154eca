/*
 * Registers BED annotation support with the host plugin framework. It reports a name, version and
 * accepted API range, and stores the per-user directory in a static field during initialization.
 * Each request returns new importer and exporter instances.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Set by initialize and null before that call.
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
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        // Only a major version number, unlike the dotted minimum string above.
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        BedImporterPlugin.userDirectory = pluginUserDirectory;
        super.initialize(pluginUserDirectory, pluginDirectory);
        // The path is stored and passed to super.initialize before this call, so the directory may
        // not exist yet while they run.
        pluginUserDirectory.mkdirs();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer with the label "BED".
        return new DocumentFileImporter[] {new BedDocumentImporter("BED")};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new BedExporter()};
    }
}
