/*
 * Declares the plugin to the host application: each getter returns fresh instances of the
 * operation, annotation generator, graph factory, viewer factories, importers and exporter that
 * make up the plugin, plus fixed name, description, author and version strings. initialize creates
 * a Temp folder under the per-user plugin directory and publishes it through the static
 * tempDirectory field, so code reading that field sees null until initialize has run.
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
     * Shared by the whole plugin; set only in initialize.
     */
    public static File tempDirectory;

    public String getName() {
        return "EMBOSS Tools";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new BackTranslateOperation()};
    }

    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // mkdirs also creates any missing parent directories; an existing Temp folder is reused as
        // is.
        tempDirectory = new File(pluginUserDirectory, "Temp");
        if(!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
    }

    public String getHelp() {
        // Help text is the same string as the description.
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

    @Override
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

    public String getAuthors() {
        return "Nordedex";
    }

    public String getVersion() {
        return "2021.0.3";
    }

    public String getMinimumApiVersion() {
        // The minimum API version is given as a dotted string, the maximum as a bare major number.
        return "4.202103";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

}
