/*
 * Supplies the host with this plugin's fixed identity: name, description, version string and the
 * range of host API versions it accepts.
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
        return "2026.1.5";
    }

    /**
     * The accepted API range has an integer upper bound here and a string lower bound below.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }
}
