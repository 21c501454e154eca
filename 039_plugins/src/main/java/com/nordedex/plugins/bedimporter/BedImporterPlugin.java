/*
 * Registers BED support with the host: an importer for the "BED" format, the BedExporter and a
 * UCSC annotation generator, each created anew on every request. initialize records the plugin
 * path in a static field, lets the superclass initialize, then makes sure the directory exists
 * before AnnotationDownloader's temp-directory cleanup runs on it.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.bedexporter.BedExporter;
import com.nordedex.plugins.ucscAnnotation.AnnotationDownloader;
import com.nordedex.plugins.ucscAnnotation.UCSCAnnotationGenerator;

import java.io.File;

/**
 * Provides import and export of BED annotation files.
 */
public class BedImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * This static field is set only by initialize, so it is null until the host initializes the
     * plugin, and it holds the last path given.
     */
    public static File pluginDirectory;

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
        return "8.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginFilePath, File pluginDataDirectory) {
        pluginDirectory = pluginFilePath;
        super.initialize(pluginFilePath, pluginDataDirectory);
        // mkdirs creates any missing parents and leaves an existing directory alone; it runs
        // before the cleanup so that call has a directory to work in.
        pluginFilePath.mkdirs();
        AnnotationDownloader.cleanUpTempDirectory(pluginFilePath);
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new BedDocumentImporter("BED")};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new BedExporter()};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] { new UCSCAnnotationGenerator()};
    }
}
