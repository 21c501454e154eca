/*
 * Tells the host the plugin's name, description, version and the range of host API versions it
 * accepts.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

public class DomainViewerPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Domain Viewer";
    }

    public String getDescription() {
        return "Incorporates specialized viewers for domain, domain sequence and clan documents";
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower bound is given as a string, while the upper bound above is the plain integer 4.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }
}
