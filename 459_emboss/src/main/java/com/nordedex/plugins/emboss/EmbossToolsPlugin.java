/*
 * Registers EMBOSS-based tools with the Geneious plugin framework: each getter hands the host an
 * array of one kind of extension, such as a document operation, an annotation generator, a
 * sequence graph factory, file importers and a file exporter. initialize prepares a static temp
 * folder under the plugin's user directory, so code reading tempDirectory depends on initialize
 * having run first.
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
 * Geneious plugin which provides access to the tools in the EMBOSS package.
 */
public class EmbossToolsPlugin extends GeneiousPlugin {

    /**
     * Static, so shared by every instance; it stays null until initialize runs, then points to
     * "Temp" inside the plugin user directory.
     */
    public static File tempDirectory;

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
        tempDirectory = new File(pluginUserDirectory, "Temp");
        // Creates the folder, with any missing parents, only when absent; the boolean result of
        // mkdirs is not checked.
        if(!tempDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            tempDirectory.mkdirs();
        }
    }

    /**
     * Reuses the description, so editing getDescription changes the help text too.
     */
    public String getHelp() {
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
        return new SequenceGraphFactory[] {
                new ChargeSequenceGraphFactory()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return DotplotViewerFactory.a();
    }

    /**
     * Both importers come from static methods of CodonUsageTableImporter rather than constructors.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                CodonUsageTableImporter.a(),
                CodonUsageTableImporter.b()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new CuspExporter()
        };
    }

    @Override
    public String getAuthors() {
        return "Nordedex";
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * The maximum is only a major version number, while the minimum is a full version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
