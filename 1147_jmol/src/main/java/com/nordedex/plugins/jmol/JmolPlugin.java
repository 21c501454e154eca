/*
 * Registers a Jmol-based viewer for 3D structure documents with the host Geneious plugin
 * framework, giving the name, description and version it shows and the plugin API range it loads
 * under.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Allows Geneious to view 3D documents in a Jmol viewer
 */
public class JmolPlugin extends NordedexGeneiousPlugin {


    public String getName() {
        return "JMol";
    }

    /**
     * Each call builds a new factory in a one-element array, since this plugin contributes only
     * the one viewer.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new JmolViewerFactory()};
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare major number, while the lower bound below is a string that
        // also carries a finer sub-version.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }
}
