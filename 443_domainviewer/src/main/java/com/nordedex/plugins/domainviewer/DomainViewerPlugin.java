/*
 * Supplies the plugin's fixed name, description and version string, and the range of host API
 * versions it declares it supports.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

public class DomainViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Domain Viewer";
    }

    public String getDescription() {
        return "Incorporates specialized viewers for domain, domain sequence and clan " +
                "documents";
    }

    public String getVersion() {
        return "9.0.4";
    }
    
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower bound is a dotted string, while the upper bound above is a plain integer.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }
}
