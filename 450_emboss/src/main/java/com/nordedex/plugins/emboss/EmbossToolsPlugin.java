/*
 * Registers the plugin's back-translation operation, Fuzz annotation generator, charge graph
 * factory and dotplot viewer factories. On initialize it creates a Temp folder under the plugin
 * user directory and keeps it in a static field.
 */
package com.nordedex.plugins.emboss;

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
     * Null until initialize runs; afterwards it points at the Temp subfolder of the plugin user
     * directory, which is created if it does not already exist.
     */
    public static File tempDirectory;

    @Override
    public String getName() {
        return "EMBOSS Tools";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new BackTranslateOperation()};
    }

    @Override
    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {

        // mkdirs also creates any missing parent folders of Temp.
        tempDirectory = new File(pluginUserDirectory, "Temp");
        if(!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
    }

    @Override
    public String getHelp() {
        // The help text is the same string as the description.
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
        return DotplotViewerFactory.getFactories();
    }

    @Override
    public String getAuthors() {
        return "Nordedex";
    }

    @Override
    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
