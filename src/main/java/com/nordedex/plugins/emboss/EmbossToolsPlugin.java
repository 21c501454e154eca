/*
 * Registers the EMBOSS-based tools with the host application. These are a back-translation
 * operation, a fuzz annotation generator, the charge graph factory, the dotplot viewers, CUSP and
 * GCG codon usage importers, and a CUSP exporter. tempDirectory stays null until initialize sets
 * it to a Temp folder under the application settings directory and creates that folder if it is
 * missing.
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
     * Temporary directory inside the plugin user directory.
     */
    public static File tempDirectory;

    public String getName() {
        return "EMBOSS Tools";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new BackTranslateOperation()
        };
    }

    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    public void initialize(File applicationSettingsDirectory, File pluginDirectory) {
        tempDirectory = new File(applicationSettingsDirectory, "Temp");
        if (!tempDirectory.exists()) {
            // mkdirs also creates any missing parent folders.
            tempDirectory.mkdirs();
        }
    }

    public String getHelp() {
        // The help text is the same as the description.
        return getDescription();
    }

    /**
     * The version of this plugin
     *
     * @return a version
     */
    public String getVersion() {
       return ""+
            "2026.1.2";
    }

    public String getMinimumApiVersion() {
       return ""+
            "4.202612";
    }

    /**
     * Only the major API version is given as the upper bound, while getMinimumApiVersion returns a
     * full version string.
     */
    public int getMaximumApiVersion() {
       return 4;
    }

    public String getAuthors() {
        return "Nordedex";
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new FuzzAnnotationGenerator()
        };
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
                new ChargeSequenceGraphFactory()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // DotplotViewerFactory supplies the viewer factories.
        return DotplotViewerFactory.createFactories();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                CodonUsageTableImporter.createCuspImporter(),
                CodonUsageTableImporter.createGcgImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new CuspExporter()
        };
    }
}
