/*
 * Registers this plugin's components with the host application: a back-translation operation, one
 * annotation generator, one sequence graph factory, the viewer factories, two importers and one
 * exporter. It also reports its name, description, help and API version range. initialize prepares
 * a temporary folder that is published through a static field, so other code can use it once the
 * host has run initialize.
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

    // "Temp" folder under the plugin user directory, created in initialize
    public static File tempDirectory;

    public String getName() {
        return "EMBOSS Tools";
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array with new instances, so callers never share operation
        // objects between calls.
        return new DocumentOperation[]{
                new BackTranslateOperation(),
        };
    }

    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        tempDirectory = new File(pluginUserDirectory, "Temp");
        if (!tempDirectory.exists()) {
            // mkdirs also creates any missing parent folders. The exists check skips the call when
            // the folder is left over from an earlier run.
            tempDirectory.mkdirs();
        }
    }

    public String getHelp() {
        // Help reuses the description, so editing getDescription changes both texts.
        return getDescription();
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new FuzzAnnotationGenerator()
        };
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                new ChargeSequenceGraphFactory()
        };
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The array comes straight from the factory class rather than being built here.
        return DotplotViewerFactory.a();
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                CodonUsageTableImporter.a(),
                CodonUsageTableImporter.b()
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
        return "Sample Software";
    }

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is given as a dotted string, while the maximum below is a bare int; both
        // start at 4.
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
