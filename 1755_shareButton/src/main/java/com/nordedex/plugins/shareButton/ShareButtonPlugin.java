/*
 * Supplies the fixed name, description, empty help text and API version bounds that the host
 * plugin framework reads for this share-button plugin.
 */
package com.nordedex.plugins.shareButton;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

/**
 * A plugin that adds a "Share" button to viewers.
 */
public class ShareButtonPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Share Button";
    }

    @Override
    public String getDescription() {
        return "Adds a button to viewers that allows sharing via Twitter and some email clients";
    }

    @Override
    public String getHelp() {
        // Returns empty help text, so no help beyond the description is supplied.
        return "";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * The upper bound is an integer major version, unlike the string minimum above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

}
