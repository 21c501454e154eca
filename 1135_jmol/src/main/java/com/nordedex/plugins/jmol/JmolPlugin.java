/*
 * Registers the plugin with the host application by giving its display name, description, version,
 * supported API range and one viewer factory, JmolViewerFactory, which the host uses to show 3D
 * structure documents.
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
        return new DocumentViewerFactory[] { new JmolViewerFactory() };
    }

    @Override
    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    @Override
    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a string while the maximum is an int; both are fixed values
     * returned to the host.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }
}
