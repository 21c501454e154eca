/*
 * Supplies the fixed name, description, version and supported API range that identify this plugin
 * to its host application.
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
        return "2025.2.2";
    }

    /**
     * Caps the supported API at 4, the same major number that begins the minimum string below.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum is returned as a dotted string, unlike the integer maximum.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

}
