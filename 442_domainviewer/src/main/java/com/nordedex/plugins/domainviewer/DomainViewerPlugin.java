/*
 * Identifies the domain viewer plug-in by returning a constant name, description, version and
 * supported API range from overrides of its parent plug-in class.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

/**
 * API Geneious plug-in main entry point.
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
        return "2026.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Unlike the integer maximum above, the minimum API version is returned as a dotted string.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }
}
