/*
 * Declares a plugin that supplies the host with back-translation, pattern annotation, charge
 * graph, dotplot viewer, codon usage import and export features, each built fresh as the host asks
 * for its array. The host must call initialize first, since that is where the shared temp
 * directory is set.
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

/**
 * Provides various tools from the EMBOSS package.
 */
public class EmbossToolsPlugin extends GeneiousPlugin {

    /**
     * Stays null until initialize runs, then points at the "Temp" folder under the plugin user
     * directory.
     */
    public static File tempDirectory;

    public String getName() {
        return "EMBOSS Tools";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new BackTranslateOperation(),
        };
    }

    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The folder is created only when absent, and the mkdirs result is ignored, so a failed
        // create goes unnoticed while the field still holds the path.
        tempDirectory = new File(pluginUserDirectory, "Temp");
        if(!tempDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            tempDirectory.mkdirs();
        }
    }

    /**
     * Help reuses the description, so the two texts always match.
     */
    public String getHelp() {
        return getDescription();
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new FuzzAnnotationGenerator()
        };
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
                new ChargeSequenceGraphFactory()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return DotplotViewerFactory.a();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Two importers, one from each of the factory methods a and b.
        return new DocumentFileImporter[]{CodonUsageTableImporter.a(), CodonUsageTableImporter.b()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new CuspExporter()};
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2027.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    /**
     * The maximum is given only as an int major number, while the minimum is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }
}
