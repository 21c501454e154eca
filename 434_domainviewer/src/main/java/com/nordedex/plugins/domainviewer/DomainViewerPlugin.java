/*
 * Describes the plugin to its host through fixed values: its display name, its description, its
 * version and the range of host API versions it accepts.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

/**
 * Entrance point for the Domain Viewer plugin.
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
        return "2027.0.2";
    }

    /**
     * The upper API bound is an int, while the lower bound in getMinimumApiVersion is a String, as
     * the overridden signatures require.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }
}
