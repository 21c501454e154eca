/*
 * Plugin entry point that offers one BED importer and one BED exporter and remembers the plugin
 * user directory. initialize stores that directory in the static userDirectory before calling the
 * parent, then creates the directory if it is missing. Code that reads userDirectory before
 * initialize runs sees null.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {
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
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }


    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        userDirectory = pluginUserDirectory;
        super.initialize(pluginUserDirectory, pluginDirectory);
        // mkdirs also creates missing parent directories and does nothing when the directory
        // already exists.
        pluginUserDirectory.mkdirs();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer object is made on each call, as is the exporter below.
        return new DocumentFileImporter[]{new BedDocumentImporter("BED")};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new BedExporter()};
    }

}
