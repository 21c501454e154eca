/*
 * Supplies the host plugin framework with fixed name, description, version and API-range values,
 * and registers one viewer factory for domain sequence documents.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Top level plugin for the domain viewer package. Provides a custom viewer for domain sequence documents.
 */
public class DomainViewerPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Domain Viewer";
    }

    @Override
    public String getDescription() {
        return "Incorporates specialized viewers for domain, domain sequence and clan documents";
    }

    @Override
    public String getVersion() {
        return "5.6.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Unlike the integer maximum above, the minimum is returned as a dotted version string.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new one-element array, so this plugin contributes a single viewer
        // factory.
        return new DocumentViewerFactory[]{new DomainSequenceViewerFactory()};
    }
}
