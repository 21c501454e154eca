/*
 * Registers one document viewer factory, a JmolViewerFactory, with the host application. It also
 * reports the plugin's name, description, version and the range of API versions it accepts.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * This is the main plugin class. It registers the Jmol 3-D structure viewer with Geneious.
 */
public class JmolPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "JMol";
    }

    /**
     * A new factory instance is created on each call.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new JmolViewerFactory()};
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    public String getVersion() {
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // Unlike the whole-number maximum, the minimum is a string that carries a finer part after
        // the dot.
        return "4.201921";
    }
}
