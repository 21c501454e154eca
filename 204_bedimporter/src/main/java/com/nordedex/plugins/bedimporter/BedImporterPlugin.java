/*
 * Registers a Geneious plugin that supplies one BED importer and one BED exporter and reports its
 * name, description, version and supported API range. On initialization it stores the plugin user
 * directory in a static field, passes control to the superclass, and then creates that directory.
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
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The field is static, so it is shared by all instances, and each later initialization
        // overwrites it.
        userDirectory=pluginUserDirectory;
        super.initialize(pluginUserDirectory, pluginDirectory);
        // mkdirs returns false without throwing when the directory already exists or cannot be
        // created, and that result is not checked here.
        pluginUserDirectory.mkdirs();
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is created on every call.
        return new DocumentFileImporter[]{new BedDocumentImporter("BED")};

    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // A new exporter instance is created on every call.
        return new DocumentFileExporter[]{new BedExporter()};
    }

}
