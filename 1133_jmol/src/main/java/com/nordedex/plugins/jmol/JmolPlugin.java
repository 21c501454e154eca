/*
 * Registers one viewer factory, JmolViewerFactory, with the host application and reports the
 * plugin's name, description, version and supported API range.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Plugin for viewing 3D structures using Jmol
 */
public class JmolPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "JMol";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new JmolViewerFactory() };
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    public String getVersion() {
        return "11.0.5";
    }

    /**
     * Together with the minimum below, this limits the plugin to host API versions from 4.1105 up
     * to major version 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }
}
