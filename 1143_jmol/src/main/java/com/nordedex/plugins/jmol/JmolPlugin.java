/*
 * Supplies the host application with a plugin that adds a single 3D-structure document viewer,
 * along with the name, description, version and API range it reports.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class JmolPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "JMol";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new one-element array with a fresh factory.
        return new DocumentViewerFactory[] { new JmolViewerFactory()};
    }

    @Override
    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    @Override
    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is an int, but the lower bound below is a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }
}
