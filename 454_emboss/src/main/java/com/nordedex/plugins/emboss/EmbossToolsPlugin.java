/*
 * Registers EMBOSS-based tools with the Geneious plugin host: a back-translation document
 * operation, a pattern annotation generator, a charge sequence graph and the dotplot viewer
 * factories. The host calls initialize, which sets the shared static temp directory that other
 * code reads through the class.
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

public class EmbossToolsPlugin extends GeneiousPlugin{
    public String getName() {
        return "EMBOSS Tools";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Only one operation is exposed, so the array has exactly one slot.
        DocumentOperation[] result = new DocumentOperation[1];
        result[0] = new BackTranslateOperation();
        return result;
    }

    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    /**
     * Builds the Temp folder under the per-user plugin directory, creating missing parent folders
     * too, and skips creation when it already exists.
     */
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        tempDirectory = new File(pluginUserDirectory, "Temp");
        if(!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
    }

    /**
     * The help text reuses the description rather than keeping separate text.
     */
    public String getHelp() {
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
        return DotplotViewerFactory.a();
    }

    public String getAuthors() {
        return "Nordedex";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * The maximum is given as a major version number only, while the minimum is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Static so callers can reach it without the plugin instance; it stays null until initialize
     * runs.
     */
    public static File tempDirectory;

}
