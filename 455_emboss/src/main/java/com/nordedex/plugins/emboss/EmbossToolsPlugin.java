/*
 * Registers this plugin's contributions with the host and prepares a scratch folder. The host
 * calls initialize, which sets the static tempDirectory under the plugin's user directory, so any
 * code reading that field must run after initialize. Each getter builds and returns new instances
 * on every call, with one array entry per contributed operation, generator, graph, viewer,
 * importer or exporter.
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
     * Static and shared by every reader; it stays null until initialize runs and is replaced each
     * time initialize is called.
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

        // The folder is named Temp and sits inside pluginUserDirectory, so it persists across runs
        // rather than being recreated per session.
        tempDirectory = new File(pluginUserDirectory, "Temp");
        if(!tempDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            tempDirectory.mkdirs();
        }
    }

    /**
     * Help text is the description string itself, so changing the description also changes the
     * help.
     */
    public String getHelp() {
        return getDescription();
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new FuzzAnnotationGenerator()};
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {new ChargeSequenceGraphFactory()};
    }

     public DocumentViewerFactory[] getDocumentViewerFactories() {
        return DotplotViewerFactory.a();
     }

    /**
     * Both importers come from static factory methods and are listed in that order.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                CodonUsageTableImporter.a(),
                CodonUsageTableImporter.b()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new CuspExporter()};
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * The maximum is a plain int major version, while the minimum above is a dotted string.
     */
    public int getMaximumApiVersion() {
    	return 4;
    }

}
