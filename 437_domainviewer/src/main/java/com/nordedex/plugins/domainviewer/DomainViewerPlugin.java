/*
 * Supplies the fixed name, description, version and supported API range that identify the domain
 * viewer plugin, by overriding accessors from the base plugin class.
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
        return "2025.2.1";
    }

    /**
     * Upper bound of the supported API range, given as a whole number, while the lower bound below
     * is given as text.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }
}
