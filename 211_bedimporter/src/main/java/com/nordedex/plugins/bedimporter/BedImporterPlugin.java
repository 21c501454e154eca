/*
 * Registers one BED importer and one BED exporter with the host plugin framework, and keeps the
 * plugin's user directory in a static field once initialize runs.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {
    // The plugin's user directory, set in initialize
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
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The static field holds null until this runs.
        userDirectory = pluginUserDirectory;
       super.initialize(pluginUserDirectory, pluginDirectory);
       // Creates the directory along with any missing parents; if the directory already exists,
       // nothing changes.
       pluginUserDirectory.mkdirs();
   }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer labelled "BED" rather than reusing one instance.
        return new DocumentFileImporter[] {
                new BedDocumentImporter("BED")
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call likewise returns a new exporter instance.
        return new DocumentFileExporter[] {
                new BedExporter()
        };
    }
}
