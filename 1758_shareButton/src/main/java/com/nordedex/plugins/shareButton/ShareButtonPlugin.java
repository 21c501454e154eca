/*
 * Supplies fixed metadata for this plugin by overriding the base plugin class: a display name, a
 * description, empty help text, a version string and the supported API version range.
 */
package com.nordedex.plugins.shareButton;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

public class ShareButtonPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Share Button";
    }

    @Override
    public String getDescription() {
        return "Adds a button to viewers that allows sharing via Twitter and some email clients";
    }

    /**
     * Returns an empty string rather than null when there is no help text.
     */
    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    /**
     * Returns only a bare major number, unlike the dotted string returned as the minimum.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
