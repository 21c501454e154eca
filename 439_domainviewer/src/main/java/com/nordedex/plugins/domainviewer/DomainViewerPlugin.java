/*
 * Reports the plugin's fixed display name, description and version, plus the API version bounds it
 * declares. Each value is a constant, so callers always get the same results.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

public class DomainViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Domain Viewer";
    }

    public String getDescription() {
        return "Incorporates specialized viewers for domain, domain sequence and clan documents";
    }

    public String getVersion() {
        return "11.1.2";
    }
    
    /**
     * The maximum API version is returned as an int, while the minimum below is a String.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }
}
