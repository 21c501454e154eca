/*
 * Supplies the fixed name, description, version and API compatibility range that the plugin host
 * reads through overrides of the NordedexGeneiousPlugin base class.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

/**
 * Glue code for the plugin to declare it's compatibility etc.
 */

public class DomainViewerPlugin extends NordedexGeneiousPlugin {

    /**
     * Does no setup; every value below is a constant.
     */
    public DomainViewerPlugin() {
    }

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
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower bound is returned as a dotted string, unlike the int upper bound above.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }
}
