/*
 * Registers a plugin that gives the host application one document viewer factory for 3D structure
 * documents, along with its name, description, version and the range of host API versions it
 * declares support for.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class JmolPlugin extends NordedexGeneiousPlugin{

    @Override
    public String getName() {
        return "JMol";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding a new factory, so no viewer factory instance is
        // shared between calls.
        return new DocumentViewerFactory[] {
                new JmolViewerFactory()
        };
    }

    @Override
    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum bound is returned as a string, while the maximum above is a plain int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }
}
