/*
 * Supplies fixed name, description, version and API compatibility bounds for a plugin by
 * overriding five getters of its base class, each returning a constant.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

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
        return "11.0.5";
    }

    /**
     * The upper API bound is an int, while the lower bound below is returned as a String.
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
