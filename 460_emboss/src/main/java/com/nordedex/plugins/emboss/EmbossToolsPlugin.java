/*
 * Registers a set of EMBOSS-based tools with the host plugin framework: one back-translation
 * operation, a fuzz annotation generator, a charge graph, dotplot viewers, two codon usage table
 * importers and a CUSP exporter. The framework calls initialize, which sets the shared static temp
 * directory. Until then that field is null, so code reading it must run after initialization.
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
     * Static, so every instance of the plugin shares one value, which lives under the plugin's
     * user directory.
     */
    public static File tempDirectory;

    public String getName() {
        return "EMBOSS Tools";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array and a new operation instance.
        return new DocumentOperation[] {
                new BackTranslateOperation()
        };
    }

    @Override
    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        tempDirectory = new File(pluginUserDirectory, "Temp");
        // The existence check skips the create step on later starts; mkdirs also creates any
        // missing parent directories.
        if(!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
    }

    @Override
    public String getHelp() {
        // The help text reuses the description string.
        return getDescription();
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new FuzzAnnotationGenerator()
        };
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{new ChargeSequenceGraphFactory()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The dotplot factory class decides how many viewer factories are returned.
        return DotplotViewerFactory.createFactories();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Both importers come from one class, as its primary and secondary variants.
        return new DocumentFileImporter[] {
                CodonUsageTableImporter.createPrimaryImporter(),
                CodonUsageTableImporter.createSecondaryImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new CuspExporter()
        };
    }

    @Override
    public String getAuthors() {
        return "Northwind Labs";
    }

    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    /**
     * The minimum is a dotted string and the maximum is a bare major number, both with major
     * version 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
