/*
 * Supplies the fixed name, description, version and supported API range for the domain viewer
 * plugin, inheriting all other behaviour from its base plugin class.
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
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower API bound is a string, while the upper bound above is an integer.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }
}
