/*
 * Supplies fixed plugin metadata to the host application by overriding getters that return a
 * display name, description, version and the supported API version range.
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

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * The upper bound is returned as an int major version, while the lower bound above is a dotted
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
