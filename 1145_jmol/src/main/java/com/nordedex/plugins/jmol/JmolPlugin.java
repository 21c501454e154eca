/*
 * Registers a plugin whose one viewer factory shows 3D protein structure documents, and reports
 * its name, description, version and supported API range.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * A plugin that wraps the jMol 3D viewer as a DocumentViewerFactory.
 */
public class JmolPlugin extends NordedexGeneiousPlugin {


    public String getName() {
        return "JMol";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Builds a new array with a new factory on each call.
        return new DocumentViewerFactory[] {new JmolViewerFactory(), };
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is given as a string, while the maximum is an int.
     */
    public String getMinimumApiVersion() {
        return "4.202004";
    }
}
