/*
 * Declares a plugin with one document viewer factory, together with its display name, description,
 * version and the range of plugin API versions it supports.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class JmolPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "JMol";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array and a new factory instance, so no caller shares them.
        return new DocumentViewerFactory[] { new JmolViewerFactory()};
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    public String getVersion() {
        return "9.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is given as a dotted version string, while the maximum above is a plain
        // integer.
        return "4.912";
    }
}
