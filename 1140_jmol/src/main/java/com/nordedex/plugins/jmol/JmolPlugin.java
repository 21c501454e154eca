/*
 * Registers a plugin that supplies one document viewer factory, together with a fixed name,
 * description, version string and the range of host API versions it accepts.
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
        // Each call builds a new array and a new factory, so callers never share an instance.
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a whole number, while the lower bound below is a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }
}
