/*
 * Plugin entry point that publishes one viewer factory, GeneiousJMolViewerFactory, for 3-D
 * structure documents and reports its name, description, own version and supported host API range.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class JmolPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "JMol";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new GeneiousJMolViewerFactory()};
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    /**
     * The minimum API version is returned as a string while the maximum is an int.
     */
    public String getMinimumApiVersion() {
        return "3.2";
    }
}
