/*
 * Registers this plugin's contributions with the host: one back-translation document operation, an
 * annotation generator, a charge graph, dot-plot viewers, two codon usage table importers and one
 * exporter. The host calls initialize with the per-user plugin directory, which sets the static
 * tempDirectory shared with other classes. Most getters create fresh instances on every call
 * rather than caching them.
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
     * Stays null until initialize runs, so code reading it before then gets null.
     */
    public static File tempDirectory;

    @Override
    public String getName() {
        return "EMBOSS Tools";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new BackTranslateOperation()
        };
    }

    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Placed under the per-user directory; mkdirs also creates any missing parents, and an
        // existing folder is reused as is.
        tempDirectory = new File(pluginUserDirectory, "Temp");
        if(!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
    }

    public String getHelp() {
        // The help text is the description string.
        return getDescription();
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new FuzzAnnotationGenerator()};
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {new ChargeSequenceGraphFactory()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The viewer array is built by DotplotViewerFactory itself, so its length is set there.
        return DotplotViewerFactory.createFactories();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Two importers come from separate factory methods of the same class.
        return new DocumentFileImporter[] {CodonUsageTableImporter.createTableImporter(), CodonUsageTableImporter.createAlternativeTableImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new CuspExporter()};
    }

    @Override
    public String getAuthors() {
        return "Sample Labs";
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        // Caps support at major API version 4, paired with the minimum version string above.
        return 4;
    }
}
