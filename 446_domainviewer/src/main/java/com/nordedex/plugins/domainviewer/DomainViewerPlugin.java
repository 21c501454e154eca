/*
 * Registers a plugin with the host framework, supplying its display name, description, version,
 * supported API range and a single document viewer factory.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class DomainViewerPlugin extends NordedexGeneiousPlugin{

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
        return "5.5.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The maximum API version is a whole number, while the minimum is a dotted string.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    /**
     * Each call builds a new one-element array, so the domain sequence viewer is the only viewer
     * this plugin contributes.
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new DomainSequenceViewerFactory()};
    }
}
