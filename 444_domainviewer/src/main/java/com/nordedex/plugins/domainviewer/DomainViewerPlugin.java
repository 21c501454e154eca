/*
 * Supplies the host with the plugin's display name, description, version and the range of host API
 * versions it accepts, each as a fixed value.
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
        return "Incorporates specialized viewers for domain, domain sequence " +
                "and clan documents";
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    /**
     * Upper bound of the accepted host API range; it is an int, while the lower bound below is a
     * dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() { return "4.202101"; }
}
