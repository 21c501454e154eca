/*
 * Registers the plugin's features with the host, which asks it for a back-translation operation, a
 * fuzz annotation generator, a charge sequence graph, dotplot viewer factories, two codon usage
 * table importers and a cusp exporter. initialize creates a Temp directory under the plugin user
 * directory and keeps it in a static field for other code to use, so that field is null until
 * initialize has run.
 */
package com.nordedex.plugins.emboss;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.plugins.emboss.chargesequencegraph.ChargeSequenceGraphFactory;
import com.nordedex.plugins.emboss.dotplot.DotplotViewerFactory;
import com.nordedex.plugins.emboss.fuzz.FuzzAnnotationGenerator;

import java.io.File;

public class EmbossToolsPlugin extends GeneiousPlugin {

    /**
     * Static, so one directory is shared by every instance; each initialize call replaces it.
     */
    public static File tempDirectory;
    public String getName() {
        return "EMBOSS Tools";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new BackTranslateOperation()
        };
    }


    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        tempDirectory = new File(pluginUserDirectory, "Temp");
        // mkdirs also creates any missing parent directories.
        if(!tempDirectory.exists()) { 
            tempDirectory.mkdirs();
        }
    }

    public String getHelp() {
        // Help text reuses the description, so editing getDescription changes both.
        return getDescription();
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new FuzzAnnotationGenerator()};
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{new ChargeSequenceGraphFactory()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The array from DotplotViewerFactory.a() is handed to the host as it is.
        return DotplotViewerFactory.a();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each importer comes from a separate static call rather than a constructor.
        return new DocumentFileImporter[] {
                CodonUsageTableImporter.a(),
                CodonUsageTableImporter.b()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new CuspExporter()};
    }

    public String getAuthors() {
        return "Sample Software Ltd";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * The upper API bound is a plain int, while the lower bound above is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
