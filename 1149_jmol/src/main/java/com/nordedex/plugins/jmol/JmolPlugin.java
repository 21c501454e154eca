/*
 * Describes a plugin that supplies one JMol document viewer factory and reports its name,
 * description, version and supported API version range.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class JmolPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "JMol";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding a new factory.
        return new DocumentViewerFactory[] { new JmolViewerFactory() };
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is given as a dotted string, while the maximum above is a plain
     * integer.
     */
    public String getMinimumApiVersion() {
        return "4.202701";
    }
}
