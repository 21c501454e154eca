/*
 * Registers a plugin with the host framework that supplies one 3D-structure document viewer
 * factory, and reports the plugin's name, description, version and supported API range.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class JmolPlugin extends NordedexGeneiousPlugin {
    public String getName() {return "JMol";}

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding a new JmolViewerFactory.
        return new DocumentViewerFactory[] {
            new JmolViewerFactory()
        };
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum is given as a string, while the maximum above is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }
}
