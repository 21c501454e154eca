package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

public class DomainViewerPlugin extends NordedexGeneiousPlugin {

    /**
     * @return Human readable name for the plugin.
     */
    public String getName() {
        return "Domain Viewer";
    }

    /**
     * @return Description of the plugin.
     */
    public String getDescription() {
        return "Incorporates specialized viewers for domain, domain sequence and clan documents";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    /**
     * The maximum API version this plugin is designed for.
     *
     * @return 4
     */
    public int getMaximumApiVersion() {
        // Only a major version is given here, as an int, unlike the String minimum.
        return 4;
    }

    /**
     * Returns the oldest API version that this
     * plugin is compatible with.
     */
    @Override
    public String getMinimumApiVersion() {
        // Keep the major part at or below getMaximumApiVersion; a minimum above the maximum leaves
        // no accepted API version.
        return "4.202614";
    }
}
