/*
 * Registers the BED support as one importer, one exporter and the UCSC annotation generator.
 * Initialisation creates the plugin directory if it is missing and points UCSCAnnotationFiles at
 * it.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.bedexporter.BedExporter;
import com.nordedex.plugins.ucscAnnotation.UCSCAnnotationFiles;
import com.nordedex.plugins.ucscAnnotation.UCSCAnnotationGenerator;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Holds the plugin file passed to initialize for static access; it is null until initialize
     * runs.
     */
    public static File file;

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
        return "5.5.4";
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
    @Override
    public void initialize(File pluginFile, File dataDir) {
        // Assigned before super.initialize, so the field is already set during that call.
        file = pluginFile;

        super.initialize(pluginFile, dataDir);
        // The plugin file path is treated as a directory: it is created if missing and then handed
        // to UCSCAnnotationFiles.
        pluginFile.mkdirs();

        UCSCAnnotationFiles.setDirectory(pluginFile);
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new BedDocumentImporter()  };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new BedExporter() };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new UCSCAnnotationGenerator()};
    }
}
