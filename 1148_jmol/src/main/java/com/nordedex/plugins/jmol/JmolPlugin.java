/*
 * Registers a Geneious plugin that contributes a single Jmol-based document viewer factory and
 * reports its name, description, version and supported API range.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class JmolPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "JMol";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new factory is built on each call.
        return new DocumentViewerFactory[]{new JmolViewerFactory()};
    }

    @Override
    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    @Override
    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a dotted string, so it can be more precise than the whole-number maximum.
        return "4.202005";
    }
}
