/*
 * Registers the Jmol structure viewer with the host application by supplying a name, a
 * description, an API version range and a single viewer factory.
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
        return new DocumentViewerFactory[]{new JmolViewerFactory()};
    }

    @Override
    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }
}
