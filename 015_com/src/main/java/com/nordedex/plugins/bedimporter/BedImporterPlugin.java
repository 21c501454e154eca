/*
 * Declares a Geneious plugin that offers one BED importer and one BED exporter, and reports fixed
 * name, description, help and version strings. When the host calls initialize, the plugin
 * application directory is stored in a public static field, so other code can reach it without a
 * plugin reference.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.bedexporter.BedExporter;

import java.io.File;

/** Geneious plugin providing import and export of BED annotation files. */
public class BedImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Stays null until initialize runs; it is static, so it holds the directory passed to the most
     * recent initialize call.
     */
    public static File cacheDir = null;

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
        return "9.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        // Returned as a bare major number, while the minimum above is a string that also carries a
        // minor part.
        return 4;
    }

    /**
     * Remembers the plugin application directory in {@link #cacheDir} and makes sure it exists.
     */
    @Override
    public void initialize(File pluginApplicationDirectory, File temporaryDirectory) {
        // Assigned before mkdirs below, so the directory may not exist yet; mkdirs returns false
        // when it already exists, and that result is ignored.
        cacheDir = pluginApplicationDirectory;
        super.initialize(pluginApplicationDirectory, temporaryDirectory);
        pluginApplicationDirectory.mkdirs();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a fresh importer on every call, labelled with the name "BED".
        return new DocumentFileImporter[]{
                new BedDocumentImporter("BED")
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new BedExporter()
        };
    }

}
