/*
 * Declares a plugin that contributes one viewer factory for 3D protein structure documents, along
 * with the name, description, version and API bounds it reports.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class JmolPlugin extends NordedexGeneiousPlugin {

    public JmolPlugin() {
    }

    @Override
    public String getName() {
        return "JMol";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array and factory, so no instance is shared between calls.
        return new DocumentViewerFactory[]{new JmolViewerFactory()};
    }


    @Override
    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum is returned as a string, while the maximum above is a plain int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }
}
