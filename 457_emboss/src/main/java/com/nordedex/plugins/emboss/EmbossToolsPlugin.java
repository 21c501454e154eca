/*
 * Registers the plugin's tools with the host: one back-translation operation, one annotation
 * generator, one graph factory and the dotplot viewer factories, with each array built fresh on
 * every call. The host must call initialize before any tool uses the shared static temp directory,
 * which is null until then.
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

/**
 * Provides various tools from the EMBOSS package
 *
 */
public class EmbossToolsPlugin extends GeneiousPlugin {

    /**
     * Shared by all instances and set only in initialize; a later call to initialize replaces it.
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
        // Placed under the per-user plugin directory, so a user directory X gives X/Temp.
        tempDirectory = new File(pluginUserDirectory, "Temp");
        if(!tempDirectory.exists()) {
            // mkdirs also creates any missing parent folders; the exists check skips the call when
            // the folder is already there.
            tempDirectory.mkdirs();
        }
    }

    @Override
    public String getHelp() {
        // Help reuses the description text, so changing one changes both.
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
        return DotplotViewerFactory.a();
    }

    @Override
    public String getAuthors() {
        return "Nordedex";
    }

    @Override
    public String getVersion() {
        return "11.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is only a major API number, while the minimum is a full version string.
        return 4;
    }

}
