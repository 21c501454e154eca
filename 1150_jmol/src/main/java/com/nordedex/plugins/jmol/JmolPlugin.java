/*
 * Declares a host plugin that supplies one viewer factory for 3D structure documents, plus its
 * display name, description, version and accepted host API range.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class JmolPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "JMol";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array and factory, so callers never share one instance.
        return new DocumentViewerFactory[]{ new JmolViewerFactory() };
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() { return 4; }

    /**
     * The minimum is given as a string, unlike the integer maximum.
     */
    @Override
    public String getMinimumApiVersion() { return "4.202513"; }
}
