/*
 * Registers a plugin that supplies a single document viewer factory, a JmolViewerFactory, together
 * with its display name, version, description and the API version range it declares.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * @noinspection UnusedDeclaration
 */
public class JmolPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "JMol";
    }

    /**
     * Builds a new one-element array, and so a new factory, on each call.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new JmolViewerFactory()
        };
    }

    public String getVersion() {
        return "5.4.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum version is given as a string, while the maximum above is a plain int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.44";
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }
}
