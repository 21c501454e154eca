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
 * Registers one back-translation operation, one fuzz annotation generator, one charge graph and
 * the dotplot viewers with Geneious.
 */
public class EmbossToolsPlugin extends GeneiousPlugin {

    /** Temporary directory for all Emboss goodness. */
    public static File tempDirectory;

    /**
     * Gets the name of the plugin
     *
     * @return the name of the plug-in
     */
    public String getName() {
        return "EMBOSS Tools";
    }


    /**
     * A list of DocumentOperations that this plugin exposes to the Geneious UI/API
     *
     * @return Operation[]
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new BackTranslateOperation()};
    }

    /**
     * Gets a description of the plug-in
     *
     * @return a descriptive title
     */
    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    public String getHelp() {
        return getDescription();
    }

    /**
     * Called by the system to initialize the plug-in with given directories.
     *
     * @param pluginDirectory
     */
    public void initialize(File pluginDirectory, File resourceDir) {
        // The Temp folder is created once at initialization under the plugin directory; if mkdirs
        // fails, nothing here reports it and later EMBOSS runs meet a missing folder.
        tempDirectory = new File(pluginDirectory, "Temp");
        if(!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new FuzzAnnotationGenerator()};
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{new ChargeSequenceGraphFactory()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The viewer factories come from DotplotViewerFactory.a(), so this array is whatever that
        // method returns.
        return DotplotViewerFactory.a();
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getVersion() {
        return "9.0.4";
    }

    public String getAuthors() {
        return "Nordedex";
    }

    /**
     * Minimum API is given as a string while the maximum is an int of 4, so the plugin targets the
     * 4.x API line only.
     */
    public String getMinimumApiVersion() {
        return "4.904";
    }
}
