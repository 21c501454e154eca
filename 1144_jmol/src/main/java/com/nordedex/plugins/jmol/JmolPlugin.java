/*
 * Declares a plugin that supplies one document viewer, built by JmolViewerFactory, along with its
 * name, description and supported API range.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class JmolPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "JMol";
    }

    /**
     * Each call builds a new array and a new factory instance.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
            new JmolViewerFactory()
            };
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";                
    }

    public String getVersion() {
        return "2026.0.1";
    }

    /**
     * The upper API bound is an int, unlike the String lower bound below.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }
}
