/*
 * Registers a plugin that supplies a single viewer factory for 3D structure documents, with its
 * display name, description, version and the range of host API versions it declares.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Plugin description for JmolPlugin
 *
 */
public class JmolPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "JMol";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding a new factory.
        return new DocumentViewerFactory[]{
            new JmolViewerFactory()
        };
    }

    @Override
    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // Unlike the integer maximum, the minimum is a string that has a part after the major
        // number.
        return "4.202503";
    }
}
