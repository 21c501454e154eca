/*
 * Registers the BED support with the host: one document importer, one BED exporter and one UCSC
 * annotation generator, each a new instance on every call. initialize records the plugin data
 * directory in a static field, creates the directory if it is missing, and hands it to
 * UCSCAnnotationStorage.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.bedexporter.BedExporter;
import com.nordedex.plugins.ucscAnnotation.UCSCAnnotationGenerator;
import com.nordedex.plugins.ucscAnnotation.UCSCAnnotationStorage;

import java.io.File;

public class BedImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Set by initialize and null until then.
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
        // The help text is the same string as the description.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "5.6.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File dataDirectory, File installDirectory) {
        // The static field is assigned before the superclass initializer runs.
        pluginDirectory = dataDirectory;
        super.initialize(dataDirectory, installDirectory);
        // mkdirs does nothing when the directory already exists, and its boolean result is not
        // checked.
        dataDirectory.mkdirs();
        UCSCAnnotationStorage.setDirectory(dataDirectory);
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new BedDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new BedExporter()
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new UCSCAnnotationGenerator()
        };
    }
}
